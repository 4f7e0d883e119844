package jp.ac.renlanor.k.cis.welderix.submit.client;

import java.util.List;

/**
 * submit expects a non-empty list. WeldeRixSubmitClient names its zip after the first element's
 * group.
 */
public interface SubmitClient {

	
	
	/**
	 * サーバと通信して，
	 * 送信者の ID やパスワードに問題がないか検査します．
	 * @return 検査結果
	 */
	Status check();
	
	/**
	 * 成果物をサーバへ提出し，提出用 ID を受け取ります．
	 * @param deliverables not null and not empty
	 * @return 提出用 ID
	 * @throws SubmitException 
	 */
	String submit(TaskMonitor monitor, List<Deliverable> deliverables) throws SubmitException;

	/**
	 * 認証をチェックした結果です．
	 *
	 */
	public enum Status {
		/** 認証が正常に行われた場合 */
		OK,
		/** 認証に失敗した場合 */
		AUTHORIZATION_FAILURE,
		/** サーバへの接続に失敗した場合 */
		CONNECTION_FAILURE
	}
}
