/*
 * Maps a request's path info either to a static resource or to a class whose static main is run.
 * parse splits the path into package and name, dispatch picks the branch by whether the name holds
 * a dot, and both branches read through the class loader held by RequestContext. Failures are
 * reported on standard error and answered with 404, 403 or 405 rather than thrown.
 */
package jp.ac.renlanor.k.cis.welderix.branch.webapp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

/**
 * このWebサーバーに送信されたリクエストを解析、処理する機能を提供します。
 */
public class RequestDispatcher {
	/**
	 * 指定のコンテキスト情報を用いてリクエストを解析し、リクエストを処理します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @exception IllegalArgumentException
	 *                parameter is null.
	 * @exception ServletException
	 *                リクエストの処理中にエラーが発生
	 * @exception IOException
	 *                リクエストの処理中にI/Oエラーが発生
	 */
	public void dispatch(final RequestContext context) throws ServletException, IOException {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		// 指定されたパスを解析する
		final ResourcePath path = this.parse(context);
		// parse returns null when the path has more than two segments, e.g. "/a/b/c".
		if (path == null) {
			System.err.println(MessageFormat.format(
					"パス\"{0}\"を正しく解釈できませんでした。\"<パッケージ名>/<ファイルまたはクラス名>\"の形式で指定してください。",
					context.getRequest().getPathInfo()));
			context.getResponse().setStatus(404);
			return;
		}
		if (path.isClassName()) {
			this.invokeClass(context, path);
		} else {
			this.downloadFile(context, path);
		}
	}
	
	/**
	 * パス解析用正規表現
	 */
	private static final Pattern REQUEST_PATTERN = Pattern.compile("/?(([^/]+)/)?([^/]*)");
	
	/**
	 * 指定のリクエストにより提出されたアドレスを解析します。
	 * <p>
	 * リクエストが指定可能なフォーマットで無い場合はnullを返します。
	 * </p>
	 * 
	 * @param context
	 *            リソースのアドレス
	 * @return リソースのパッケージ名とファイル名
	 */
	private ResourcePath parse(final RequestContext context) {
		assert (context != null);
		final String path = context.getRequest().getPathInfo();
		// Examples: "/demo.web/Hello" gives package "demo.web" and name "Hello"; "/Hello" leaves
		// the package group null; "/demo/" gives an empty name.
		final Matcher matcher = REQUEST_PATTERN.matcher(path);
		if (!matcher.matches()) {
			return null;
		}
		String packageName = matcher.group(2);
		if (packageName == null) {
			packageName = "";
		}
		String fileName = matcher.group(3);
		if (fileName.isEmpty()) {
			// The fallback contains a dot and so is served as a file: "/" becomes "index.html" and
			// "/demo/" becomes "demo/index.html".
			fileName = "index.html";
		}
		return new ResourcePath(packageName, fileName);
	}
	
	/**
	 * 指定のリソースを提出します。
	 * 
	 * @param context
	 *            処理中のリクエスト
	 * @param path
	 *            リソースのアドレス
	 * @exception IOException
	 *                ダウンロード処理中にエラーが発生
	 */
	private void downloadFile(final RequestContext context, final ResourcePath path) throws IOException {
		assert (context != null);
		assert (path != null);
		assert (!path.isClassName());
		if (!context.getRequest().getMethod().equals("GET")) {
			context.getResponse().setStatus(405);
			return;
		}
		final String binaryName = path.toBinaryName();
		// Only the root-level favicon.ico is refused here; "demo/favicon.ico" is looked up as
		// usual.
		if (binaryName.equals("favicon.ico")) {
			context.getResponse().setStatus(404);
			return;
		}
		final InputStream in = context.getClassLoader().getResourceAsStream(binaryName);
		if (in == null) {
			System.err.println(MessageFormat.format("パッケージ名:\"{0}\"にファイル:\"{1}\"は存在しません",
					path.packageName, path.fileName));
			context.getResponse().setStatus(404);
			return;
		}
		try {
			// The servlet context picks the MIME type from the file name; unknown extensions are
			// sent as application/octet-stream.
			String mimeType = context.getServletContext().getMimeType(path.fileName);
			if (mimeType == null) {
				mimeType = "application/octet-stream";
			}
			context.getResponse().setCharacterEncoding("UTF-8");
			context.getResponse().setContentType(mimeType);
			final ServletOutputStream outputStream = context.getResponse().getOutputStream();
			// Copies in 1024-byte chunks until read returns -1; a read of 0 bytes just loops
			// again.
			final byte[] buf = new byte[1024];
			while (true) {
				final int read = in.read(buf);
				if (read < 0) {
					break;
				}
				outputStream.write(buf, 0, read);
			}
			outputStream.close();
		} finally {
			in.close();
		}
	}
	
	/**
	 * 指定のリソースのクラスを呼び出します。
	 * 
	 * @param context
	 *            処理中のリクエスト
	 * @param path
	 *            リソースのアドレス
	 * @exception ServletException
	 *                クラス呼び出し処理中にエラーが発生
	 * @exception IOException
	 *                クラス呼び出し処理でI/Oエラーが発生
	 */
	private void invokeClass(final RequestContext context, final ResourcePath path)
			throws ServletException, IOException {
		assert (context != null);
		assert (path != null);
		assert (path.isClassName());
		
		// Only GET and POST may run a class; any other method gets 405 before the class is loaded.
		if (!context.getRequest().getMethod().equals("GET")
				&& !context.getRequest().getMethod().equals("POST")) {
			context.getResponse().setStatus(405);
			return;
		}
		final String binaryName = path.toClassName();
		try {
			final Class<?> loaded = context.getClassLoader().loadClass(binaryName);
			// getDeclaredMethod finds only a main(String[]) declared by the class itself, not one
			// inherited from a superclass.
			final Method main = loaded.getDeclaredMethod("main", new Class<?>[] {
					String[].class
			});
			final boolean isStatic = Modifier.isStatic(main.getModifiers());
			// A non-static main is routed into the IllegalAccessException handler, so it gets 403
			// just like a main that reflection refuses to call.
			if (!isStatic) {
				throw new IllegalAccessException();
			}
			// クラス呼び出しの準備
			context.getRequest().setCharacterEncoding("UTF-8");
			// 応答コンテキストの準備
			context.getResponse().setCharacterEncoding("UTF-8");
			// Request encoding only affects parameters read after it is set, so it and the
			// response type are fixed before main runs.
			context.getResponse().setContentType("text/html");
			// main receives an empty argument array; the receiver is null because the method is
			// static.
			main.invoke(null, new Object[] { new String[0] });
		} catch (final ClassNotFoundException e) {
			System.err.println(MessageFormat.format("パッケージ名:\"{0}\", クラス名:\"{1}\"のクラスは存在しません",
					path.packageName, path.fileName));
			context.getResponse().setStatus(404);
		} catch (final NoSuchMethodException e) {
			System.err.println(MessageFormat.format(
					"パッケージ名:\"{0}\", クラス名:\"{1}\"のクラスにはmainメソッドが宣言されていません", path.packageName,
					path.fileName));
			context.getResponse().setStatus(404);
		} catch (final IllegalAccessException e) {
			System.err.println(MessageFormat.format(
					"パッケージ名:\"{0}\", クラス名:\"{1}\"のクラスのmainメソッドを利用できません", path.packageName,
					path.fileName));
			context.getResponse().setStatus(403);
		} catch (final InvocationTargetException e) {
			// Unchecked exceptions and errors thrown by main are rethrown unwrapped so the
			// container sees the original; checked ones are wrapped in ServletException.
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new ServletException(e);
		}
	}
	
	/**
	 * リソースのパッケージ名とファイル名またはクラス名
	 */
	private static class ResourcePath {
		/**
		 * パッケージ名
		 */
		final String packageName;
		
		/**
		 * フォルダーを除いたファイル名またはクラス名
		 */
		final String fileName;
		
		/**
		 * 指定されたパッケージ名、ファイルまたはクラス名を用いて値オブジェクトを生成します。
		 * 
		 * @param packageName
		 *            パッケージ名
		 * @param fileName
		 *            ファイルまたはクラス名
		 */
		ResourcePath(final String packageName, final String fileName) {
			assert (packageName != null);
			assert (fileName != null);
			this.packageName = packageName;
			this.fileName = fileName;
		}
		
		/**
		 * 指定のリソースのパス情報をバイナリファイル名に変換します。
		 * 
		 * @return 変換後のファイルパス
		 */
		public String toBinaryName() {
			// Dots in the package become slashes to form a resource path, e.g. "demo.web" with
			// "style.css" gives "demo/web/style.css".
			if (this.packageName.isEmpty()) {
				return this.fileName;
			} else {
				return String.format("%s/%s", this.packageName.replace('.', '/'), this.fileName);
			}
		}
		
		/**
		 * 指定のリソースのパス情報をクラス名に変換します。
		 * 
		 * @return 変換後のクラス名
		 */
		public String toClassName() {
			if (this.packageName.isEmpty()) {
				return this.fileName;
			} else {
				// Example: package "demo.web" and name "Hello" give "demo.web.Hello"; with no
				// package the bare name is the class name.
				return String.format("%s%s%s", this.packageName, ".", this.fileName);
			}
		}
		
		/**
		 * 指定のリソースが、ファイル名またはクラス名のどちらなのかを返します。
		 * 
		 * @return クラス名の場合はtrue、ファイル名の場合はfalse
		 */
		public boolean isClassName() {
			// Any dot in the name marks a file, so "Hello" is a class and "Hello.html" is a file;
			// a class name reached this way never contains a dot.
			return this.fileName.indexOf('.') < 0;
		}
	}
}
