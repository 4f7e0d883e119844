package jp.ac.renlanor.k.cis.welderix.branch;

import java.io.IOException;

/**
 * Webページを操作するコントローラーのインターフェースです。
 */
public interface WebPageController {
	/**
	 * 指定の設定でコントローラーを初期化します。
	 * 
	 * @param config
	 *            設定(NOT NULL)
	 */
	public void initialize(WebPageConfig config);
	
	/**
	 * 指定の名前の入力値を返します。入力が無い場合は空文字列を返します。
	 * 
	 * @param name
	 *            入力の名前(NOT NULL)
	 * @return 入力値
	 * @throws IOException
	 *             入出力エラー
	 */
	public String getInput(String name) throws IOException;
	
	/**
	 * 接続元のアドレスを返します。
	 * 
	 * @return 接続元のアドレス
	 * @throws IOException
	 *             入出力エラー
	 */
	public String getRemoteAddress() throws IOException;
	
	/**
	 * 指定のHTMLをそのまま出力します。
	 * 
	 * @param html
	 *            HTML(NOT NULL)
	 * @throws IOException
	 *             入出力エラー
	 */
	public void writeHtml(String html) throws IOException;
	
	/**
	 * 指定のテキストをHTMLの特殊文字を置き換えて出力します。
	 * 
	 * @param text
	 *            テキスト(NOT NULL)
	 * @throws IOException
	 *             入出力エラー
	 */
	public void writeText(String text) throws IOException;
	
	/**
	 * セッションに保存した指定の名前のデータを返します。保存されていない場合はnullを返します。
	 * 
	 * @param name
	 *            データの名前(NOT NULL)
	 * @return 保存したデータ
	 * @throws WebData.InvalidatedException
	 *             保存したデータを復元できない
	 */
	public WebData getSessionData(String name) throws WebData.InvalidatedException;
	
	/**
	 * 指定の名前でデータをセッションに保存します。nullの場合はデータを削除します。
	 * 
	 * @param name
	 *            データの名前(NOT NULL)
	 * @param data
	 *            保存するデータ
	 * @throws WebData.InvalidatedException
	 *             データを保存できない
	 */
	public void putSessionData(String name, WebData data) throws WebData.InvalidatedException;
	
	/**
	 * コントローラーを廃棄します。
	 */
	public void dispose();
}
