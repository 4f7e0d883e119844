package jp.ac.renlanor.k.cis.welderix.branch.webapp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Webアプリケーションのリクエスト処理に関連するデータを提供します。
 */
public class RequestContext {
	/**
	 * 現在のスレッドに関連付けられたリクエストコンテキスト
	 */
	private static final ThreadLocal<RequestContext> contexts = new InheritableThreadLocal<>();
	
	/**
	 * クラスローダー
	 */
	private final ClassLoader classLoader;
	
	/**
	 * サーブレットコンテキスト
	 */
	private final ServletContext servletContext;
	
	/**
	 * 提出リクエスト
	 */
	private final HttpServletRequest request;
	
	/**
	 * 応答コンテキスト
	 */
	private final HttpServletResponse response;
	
	/**
	 * 廃棄処理ハンドラ
	 */
	private RequestDisposeHandler handler;
	
	/**
	 * このインスタンスが廃棄済みであるかどうかのフラグ
	 */
	private final AtomicBoolean disposed;
	
	/**
	 * 指定のクラスローダー、サーブレットコンテキスト、リクエストおよびレスポンスを用いて値オブジェクトを生成します。
	 * 
	 * @param classLoader
	 *            クラスロダー
	 * @param servletContext
	 *            サーブレットコンテキスト
	 * @param request
	 *            リクエスト
	 * @param response
	 *            レスポンス
	 * @exception IllegalArgumentException
	 *                パラメータ：requestまたはresponseがnull
	 */
	public RequestContext(final ClassLoader classLoader, final ServletContext servletContext,
			final HttpServletRequest request, final HttpServletResponse response) {
		if (request == null) {
			throw new IllegalArgumentException("request is null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response is null");
		}
		this.classLoader = classLoader;
		this.servletContext = servletContext;
		this.request = request;
		this.response = response;
		this.disposed = new AtomicBoolean(false);
	}
	
	/**
	 * サーブレットのクラスローダーを返します。
	 * 
	 * @return クラスロダー
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	/**
	 * Webアプリケーションのサーブレットコンテキストを返します。
	 * 
	 * @return サーブレットコンテキスト
	 */
	public ServletContext getServletContext() {
		return this.servletContext;
	}
	
	/**
	 * 処理中のリクエストを返します。
	 * 
	 * @return リクエスト
	 */
	public HttpServletRequest getRequest() {
		return this.request;
	}
	
	/**
	 * 処理中のリクエストに関連付けられた応答コンテキストを返します。
	 * 
	 * @return 応答コンテキスト
	 */
	public HttpServletResponse getResponse() {
		return this.response;
	}
	
	/**
	 * リクエストの廃棄処理ハンドラを指定します。
	 * <p>
	 * null is not an error.
	 * </p>
	 * 
	 * @param handler
	 *            廃棄処理ハンドラ
	 */
	public void setDisposeHandler(final RequestDisposeHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * このインスタンスが廃棄済みであるかを返します。
	 * 
	 * @return このインスタンスの廃棄済み状態
	 */
	public boolean isDisposed() {
		return this.disposed.get();
	}
	
	/**
	 * このインスタンスを廃棄済みに設定し、関連するリソースを解放します。
	 * 
	 * @exception ServletException
	 *                廃棄処理中に異常が発生
	 * @exception IOException
	 *                廃棄処理でI/Oエラー
	 */
	public void dispose() throws ServletException, IOException {
		if (this.handler != null && this.disposed.compareAndSet(false, true)) {
			this.handler.onDispose(this);
		}
	}
	
	/**
	 * カレントリクエストのコンテキストが設定されているかどうかを返します。
	 * 
	 * @return カレントリクエストのコンテキストが設定されている場合はtrue、それ以外の場合はfalse
	 */
	public static boolean hasCurrent() {
		return getCurrent() != null;
	}
	
	/**
	 * カレントリクエストのコンテキストを返します。
	 * <p>
	 * 必要に応じて{@link #hasCurrent()}メソッドを用いて事前にコンテキストの有無を確認してください。
	 * </p>
	 * 
	 * @return カレントコンテキスト
	 */
	public static RequestContext getCurrent() {
		return contexts.get();
	}
	
	/**
	 * カレントリクエストの処理コンテキストを指定します。
	 * 
	 * @param context
	 *            処理コンテキスト
	 * @exception IllegalArgumentException
	 *                parameter is null.
	 */
	public static void setCurrent(final RequestContext context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		contexts.set(context);
	}
	
	/**
	 * 現在設定されているコンテキストを削除します。<br>
	 * このメソッドを呼び出した場合、アクセス可能なコンテキストは存在しなくなります。<br>
	 * 呼び出し側でコンテキストの有無を適切に判定していることが必要です。
	 */
	public static void removeCurrent() {
		contexts.remove();
	}
}
