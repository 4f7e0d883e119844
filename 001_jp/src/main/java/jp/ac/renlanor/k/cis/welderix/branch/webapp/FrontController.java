/*
 * Servlet that hands every request to one shared RequestDispatcher, built in init and rebuilt on
 * deserialization. For each request it wraps the thread's context loader in a fresh
 * InterceptClassLoader fed by an EducationClassLoaderDelegate, stores a RequestContext as the
 * thread's current one so code run during dispatch can reach it, then disposes and clears that
 * context.
 */
package jp.ac.renlanor.k.cis.welderix.branch.webapp;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ac.renlanor.k.cis.welderix.branch.util.ClassLoaderDelegate;
import jp.ac.renlanor.k.cis.welderix.branch.util.InterceptClassLoader;

/**
 * リクエストを受け付けて処理を振り分けるサーブレットクラスです。
 */
public class FrontController extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private volatile RequestDispatcher dispatcher;
	
	private void forceReload() {
		this.dispatcher = new RequestDispatcher();
	}
	
	@Override
	public void init() throws ServletException {
		this.forceReload();
	}
	
	@Override
	protected void service(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		final RequestContext context = new RequestContext(
				new InterceptClassLoader(loader, Arrays.asList(new ClassLoaderDelegate[] {
						new EducationClassLoaderDelegate(loader)
				})), this.getServletContext(), req, resp);
		RequestContext.setCurrent(context);
		try {
			this.dispatcher.dispatch(context);
		} finally {
			// The nested finally clears the thread-local even when dispose throws, so a pooled
			// thread does not carry this request's context into the next one.
			try {
				context.dispose();
			} finally {
				RequestContext.removeCurrent();
			}
		}
	}
	
	private Object readResolve() {
		this.forceReload();
		return this;
	}
}
