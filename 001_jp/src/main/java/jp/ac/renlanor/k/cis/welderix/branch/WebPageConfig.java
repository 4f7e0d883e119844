package jp.ac.renlanor.k.cis.welderix.branch;

/**
 * Webページの設定です。
 */
public class WebPageConfig {
	/**
	 * リクエスト処理の廃棄時に呼び出されるハンドラ(null可)
	 */
	public DisposeHandler handler;
	
	/**
	 * リクエスト処理の終了通知を受け取るインターフェースです。
	 */
	public interface DisposeHandler {
		/**
		 * リクエスト処理の廃棄時に呼び出されます。
		 */
		public void onDispose();
	}
}
