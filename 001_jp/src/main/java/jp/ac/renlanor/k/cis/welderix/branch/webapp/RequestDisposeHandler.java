package jp.ac.renlanor.k.cis.welderix.branch.webapp;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * リクエスト処理の終了通知を受け取るインターフェースです。<br>
 */
public interface RequestDisposeHandler {
	/**
	 * リクエスト処理の廃棄時に呼び出されます。
	 * 
	 * @param context
	 *            処理中のコンテキスト
	 * @throws ServletException
	 *             廃棄処理中の例外
	 * @throws IOException
	 *             入出力エラー
	 */
	public void onDispose(final RequestContext context) throws ServletException, IOException;
}
