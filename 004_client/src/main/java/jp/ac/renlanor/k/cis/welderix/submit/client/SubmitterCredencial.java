/*
 * A submitter's ID and password, each of which must be non-null; empty strings are accepted.
 */
package jp.ac.renlanor.k.cis.welderix.submit.client;

/**
 * 成果物の提出者を認証するための ID とパスワードの組です．
 */
public class SubmitterCredencial {
	private final String id;
	private final String password;
	
	public SubmitterCredencial(String id, String password) {
		if(id == null) {
			throw new IllegalArgumentException("id is null");
		}
		if(password == null) {
			throw new IllegalArgumentException("password is null");
		}
		this.id = id;
		this.password = password;
	}
	
	public String getId() {
		return id;
	}
	
	public String getPassword() {
		return password;
	}
}
