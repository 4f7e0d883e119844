package jp.ac.renlanor.k.cis.welderix.submit.client;

/**
 * 成果物を提出するクライアントが発生させる例外です．
 */
public class SubmitException extends Exception {
	private static final long serialVersionUID = -8867130499918397547L;

	/**
	 * クライアント側の処理でエラーが発生した場合に，
	 * その原因をクライアントのユーザーに理解できるようにした
	 * 例外です．
	 * クライアントのユーザーが理解できるようにしているため
	 * その旨のメッセージを (必ず) 設定します．
	 */
	public SubmitException(String message) {
		// Java requires super() to come first, so the check follows it. A null message therefore
		// raises IllegalArgumentException instead of creating the exception.
		super(message);
		if(message == null) {
			throw new IllegalArgumentException("message is null");
		}
	}

	/**
	 * クライアント側の処理でエラーが発生した場合に，
	 * その原因をクライアントのユーザーに理解できるようにした
	 * 例外です．
	 * クライアントのユーザーが理解できるようにしているため
	 * その旨のメッセージを (必ず) 設定します．
	 */
	public SubmitException(String message, Throwable cause) {
		super(message, cause);
		if(message == null) {
			throw new IllegalArgumentException("message is null");
		}
	}

}
