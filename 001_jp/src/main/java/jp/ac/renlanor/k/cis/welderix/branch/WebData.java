/*
 * Marks objects that a web page keeps in its session, and nests the checked exception that session
 * reads and writes throw when the stored data can no longer be used.
 */
package jp.ac.renlanor.k.cis.welderix.branch;

/**
 * Webページのセッションに保存するデータを表すインターフェースです。<br>
 * 実装するクラスは読み込みの時点で直列化可能になります。
 */
public interface WebData {
	/**
	 * 保存したセッションデータを利用できなくなったことを表す例外です。
	 */
	public static class InvalidatedException extends Exception {
		private static final long serialVersionUID = 1L;
		
		/**
		 * 詳細メッセージと原因を指定し、そのインスタンスを生成します。
		 * 
		 * @param message
		 *            詳細メッセージ
		 * @param cause
		 *            原因
		 */
		public InvalidatedException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}
}
