package jp.ac.renlanor.k.cis.welderix.branch.webapp;

import sdloader.SDLoader;
import sdloader.javaee.WebAppContext;

/**
 * Webアプリケーションを起動するクラスです。
 */
public class Main {
	/**
	 * Webアプリケーションを起動します。
	 * 
	 * @param args
	 *            configuration(NOT NULL)
	 * @throws IllegalArgumentException
	 *             <ul>
	 *             <li>argument is null.</li>
	 *             <li>argument does not contain a WAR file.</li>
	 *             </ul>
	 */
	public static void main(final String... args) {
		if (args == null) {
			throw new IllegalArgumentException("args is null");
		}
		if (args.length < 1) {
			throw new IllegalArgumentException("WAR Location is not specified");
		}
		final String war = args[0];
		final SDLoader sdl = new SDLoader();
		sdl.setPort(8888);//サーバーポート設定
		sdl.setURIEncoding("UTF-8");//URIのエンコーディング設定
		sdl.setUseNoCacheMode(true);//キャッシュを無効にする
		sdl.setUseOutSidePort(true);//外部からの接続を可能にする
		sdl.addWebAppContext(new WebAppContext("/",
				new String[] {
						war//war location
				}));//WebAppをアドオン
		sdl.setExitOnStop(true);
		sdl.start();
	}
}
