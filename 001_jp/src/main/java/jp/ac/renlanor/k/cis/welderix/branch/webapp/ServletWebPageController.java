/*
 * Gives page code running during a request access to that request's parameters, client address,
 * HTML output and session. initialize must run first: it binds the RequestContext current on this
 * thread and registers a dispose handler, and every other method except dispose reads through that
 * context. Session values are stored as serialized byte arrays and read back through the request's
 * class loader.
 */
package jp.ac.renlanor.k.cis.welderix.branch.webapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import javax.servlet.http.HttpSession;

import jp.ac.renlanor.k.cis.welderix.branch.WebData;
import jp.ac.renlanor.k.cis.welderix.branch.WebPageConfig;
import jp.ac.renlanor.k.cis.welderix.branch.WebPageController;
import jp.ac.renlanor.k.cis.welderix.branch.util.ContextualObjectInputStream;

/**
 * サーブレットのコンテキスト実装です。<br>
 */
public class ServletWebPageController implements WebPageController {
	/**
	 * Read by the dispose handler when the request ends, so it sees the config from the latest
	 * initialize call.
	 */
	WebPageConfig pageConfig;
	
	private RequestContext requestContext;
	
	public void initialize(final /*NOT NULL*/WebPageConfig config) {
		if (config == null) {
			throw new IllegalArgumentException("config is null");
		}
		this.pageConfig = config;
		this.requestContext = RequestContext.getCurrent();
		if (this.requestContext == null) {
			throw new IllegalStateException("プログラムが直接実行されています。ブラウザーを通してプログラムを実行してください。");
		}
		this.requestContext.setDisposeHandler(new RequestDisposeHandler() {
			public void onDispose(final RequestContext context) {
				// The handler unregisters itself before calling the page's handler, so the context
				// drops its reference to it.
				context.setDisposeHandler(null);
				if (pageConfig.handler != null) {
					pageConfig.handler.onDispose();
				}
			}
		});
	}
	
	public String getInput(final /*NOT NULL*/String name) throws IOException {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		final String input = this.requestContext.getRequest().getParameter(name);
		// A missing parameter yields an empty string, so callers never get null here.
		if (input == null) {
			return "";
		}
		return input;
	}
	
	public String getRemoteAddress() throws IOException {
		return this.requestContext.getRequest().getRemoteAddr();
	}
	
	public void writeHtml(final /*NOT NULL*/String html) throws IOException {
		if (html == null) {
			throw new IllegalArgumentException("html is null");
		}
		this.requestContext.getResponse().getWriter().print(html);
	}
	
	public void writeText(final /*NOT NULL*/String text) throws IOException {
		if (text == null) {
			throw new IllegalArgumentException("text is null");
		}
		final StringBuilder buf = new StringBuilder();
		// Escapes the four characters &, <, > and ", e.g. "a<b & c" becomes "a&lt;b &amp; c";
		// every other character is copied as is.
		for (final char c : text.toCharArray()) {
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '\"':
				buf.append("&quot;");
				break;
				default:
				buf.append(c);
				break;
			}
		}
		this.writeHtml(buf.toString());
	}
	
	public WebData getSessionData(final /*NOT NULL*/String name) throws WebData.InvalidatedException {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		final HttpSession session = this.requestContext.getRequest().getSession(true);
		final Object attribute = session.getAttribute(name);
		// A missing attribute, or one not stored as bytes by putSessionData, reads as null.
		if (!(attribute instanceof byte[])) {
			return null;
		}
		try {
			final ByteArrayInputStream in = new ByteArrayInputStream((byte[]) attribute);
			final ClassLoader cl = this.requestContext.getClassLoader();
			// Passes the request's class loader to ContextualObjectInputStream for resolving the
			// stored object's classes.
			final ObjectInputStream ois = new ContextualObjectInputStream(in, cl);
			// If the stored object is not WebData, the cast throws ClassCastException, which the
			// last catch turns into InvalidatedException.
			return (WebData) ois.readObject();
		} catch (final InvalidClassException e) {
			throw new WebData.InvalidatedException("セッションデータに保存したクラスが変更された可能性があります", e);
		} catch (final StreamCorruptedException e) {
			throw new WebData.InvalidatedException("セッションデータに保存したクラスが変更された可能性があります", e);
		} catch (final ClassNotFoundException e) {
			throw new WebData.InvalidatedException("セッションデータに保存したクラスを利用できなくなっています", e);
		} catch (final Exception e) {
			throw new WebData.InvalidatedException("セッションデータに保存したデータを復元できませんでした", e);
		}
	}
	
	public void putSessionData(final /*NOT NULL*/String name, final WebData data) throws WebData.InvalidatedException {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		final HttpSession session = this.requestContext.getRequest().getSession(true);
		if (data == null) {
			session.removeAttribute(name);
		} else {
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeObject(data);
				oos.close();
				// Only a byte array is stored, so each getSessionData call rebuilds a fresh copy,
				// and changes to that copy persist only after another putSessionData.
				session.setAttribute(name, out.toByteArray());
			} catch (final InvalidClassException e) {
				throw new WebData.InvalidatedException("指定されたデータのクラス情報を利用できませんでした", e);
			} catch (final NotSerializableException e) {
				throw new WebData.InvalidatedException("指定されたデータを直列化できません", e);
			} catch (final IOException e) {
				throw new WebData.InvalidatedException("セッションにデータを保存できませんでした", e);
			}
		}
	}
	
	public void dispose() {
	}
}
