/*
 * Exercises the servlet side of the library in three ways. An end-to-end run packs target/classes
 * into a jar, compiles a student program, starts Main in a separate JVM serving port 8888, and
 * sends HTTP requests to it. Other tests call ServletWebPageController directly, with a
 * RequestContext built by setRequest from proxy-based fake servlet objects. The rest check class
 * loaders built from InterceptClassLoader and EducationClassLoaderDelegate. The context installed
 * by setRequest is removed after each test by removeCurrent.
 */
package jp.ac.renlanor.k.cis.welderix.branch.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.spi.ToolProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.renlanor.k.cis.welderix.branch.WebData;
import jp.ac.renlanor.k.cis.welderix.branch.WebPageConfig;
import jp.ac.renlanor.k.cis.welderix.branch.util.ClassLoaderDelegate;
import jp.ac.renlanor.k.cis.welderix.branch.util.InterceptClassLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassVisitor;

import sdloader.SDLoader;

public class WebAppTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	
	/**
	 * The student program keeps a Visits counter in the session and writes the name input through
	 * writeText and the rest through writeHtml. Visits implements WebData so that it can be stored
	 * as session data.
	 */
	private static final String GREETING = "package hello;\n"
			+ "import jp.ac.renlanor.k.cis.welderix.branch.WebPageConfig;\n"
			+ "import jp.ac.renlanor.k.cis.welderix.branch.webapp.ServletWebPageController;\n"
			+ "public class Greeting {\n"
			+ "	public static void main(String[] args) throws Exception {\n"
			+ "		ServletWebPageController page = new ServletWebPageController();\n"
			+ "		page.initialize(new WebPageConfig());\n"
			+ "		Visits visits = (Visits) page.getSessionData(\"visits\");\n"
			+ "		if (visits == null) {\n"
			+ "			visits = new Visits();\n"
			+ "		}\n"
			+ "		visits.count++;\n"
			+ "		page.putSessionData(\"visits\", visits);\n"
			+ "		page.writeHtml(\"<p>Hello, \");\n"
			+ "		page.writeText(page.getInput(\"name\"));\n"
			+ "		page.writeHtml(\"</p><p>visits: \" + visits.count + \"</p>\");\n"
			+ "	}\n"
			+ "}\n"
			+ "class Visits implements jp.ac.renlanor.k.cis.welderix.branch.WebData {\n"
			+ "	int count;\n"
			+ "}\n";
	
	@After
	public void removeContext() {
		RequestContext.removeCurrent();
	}
	
	@Test
	public void studentProgramAnswersRequests() throws Exception {
		final File lib = new File(this.temp.getRoot(), "welderix-jp.jar");
		// A nonzero exit code from the jar tool fails the test before any server starts.
		assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err,
				"cf", lib.getPath(), "-C", "target/classes", "."));
		final File bin = this.temp.newFolder("bin");
		this.compile(bin, lib.getPath(), "hello/Greeting.java", GREETING);
		// A plain HTML file beside the class lets the run check that non-class files under bin are
		// served too.
		Files.writeString(new File(bin, "hello/page.html").toPath(), "<p>page</p>");
		final String classpath = String.join(File.pathSeparator, lib.getPath(), location(SDLoader.class),
				location(ClassVisitor.class), bin.getPath());
		final File log = new File(this.temp.getRoot(), "server.log");
		// Server output and errors go to server.log, whose text becomes the failure message if the
		// server dies or never listens.
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
				Main.class.getName(), "src/main/webapp").redirectErrorStream(true).redirectOutput(log).start();
		try {
			// Polls every 500 ms. The test fails with the server log once the process has exited,
			// or at the check where i reaches 121, after about a minute of waiting.
			for (int i = 0; !this.listening(); i++) {
				if (!server.isAlive() || i > 120) {
					fail(Files.readString(log.toPath()));
				}
				Thread.sleep(500);
			}
			// The name is an encoded <b>x</b>, so the response proves writeText escaped it. The
			// Set-Cookie value, cut at the first ';', carries the session into later requests.
			HttpURLConnection c = open("/hello/Greeting?name=%3Cb%3Ex%3C%2Fb%3E", "GET", null);
			assertEquals("<p>Hello, &lt;b&gt;x&lt;/b&gt;</p><p>visits: 1</p>", body(c));
			final String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			assertEquals("<p>Hello, y</p><p>visits: 2</p>", body(open("/hello/Greeting?name=y", "GET", cookie)));
			
			// Recompiling into the same bin folder while the server runs changes the greeting in
			// the next response. The session counter still goes on to 3, because the Visits source
			// is unchanged.
			this.compile(bin, lib.getPath(), "hello/Greeting.java", GREETING.replace("Hello", "Bye"));
			assertEquals("<p>Bye, y</p><p>visits: 3</p>", body(open("/hello/Greeting?name=y", "GET", cookie)));
			
			assertEquals("<p>page</p>", body(open("/hello/page.html", "GET", null)));
			assertEquals(404, open("/hello/Missing", "GET", null).getResponseCode());
			assertEquals(404, open("/hello/missing.html", "GET", null).getResponseCode());
			assertEquals(405, open("/hello/Greeting", "PUT", null).getResponseCode());
		} finally {
			// The server is stopped and awaited even when an assertion fails, so no server process
			// outlives the test.
			server.destroy();
			server.waitFor();
		}
	}
	
	@Test
	public void writeTextEscapesHtml() throws Exception {
		final StringWriter out = new StringWriter();
		final ServletWebPageController page = new ServletWebPageController();
		// With no RequestContext current, initialize must throw IllegalStateException.
		try {
			page.initialize(new WebPageConfig());
			fail();
		} catch (final IllegalStateException e) {
			// ブラウザーを通さずに実行された
		}
		// A null loader and an empty attribute map are enough here; only the response writer
		// matters.
		this.setRequest(null, new HashMap<String, Object>(), out);
		page.initialize(new WebPageConfig());
		page.writeText("<a href=\"x\">&'</a>");
		page.writeHtml("<br>");
		// Only <, >, & and the double quote are escaped; the single quote passes through
		// unchanged.
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;'&lt;/a&gt;<br>", out.toString());
	}
	
	@Test
	public void sessionDataSurvivesUntilItsClassChanges() throws Exception {
		// The two builds of data.Counter differ by one field, so Java serialization treats them as
		// incompatible classes.
		final String counter = "package data;\npublic class Counter implements "
				+ WebData.class.getName() + " {\n	int count;\n}\n";
		final File v1 = this.temp.newFolder("v1");
		this.compile(v1, "target/classes", "data/Counter.java", counter);
		final File v2 = this.temp.newFolder("v2");
		this.compile(v2, "target/classes", "data/Counter.java", counter.replace("int count;", "int count, more;"));
		// One map serves as the session across all three requests.
		final Map<String, Object> session = new HashMap<String, Object>();
		
		this.setRequest(loader(v1), session, null);
		final ServletWebPageController page = new ServletWebPageController();
		page.initialize(new WebPageConfig());
		final WebData data = (WebData) RequestContext.getCurrent().getClassLoader().loadClass("data.Counter")
				.getDeclaredConstructor().newInstance();
		count(data).setInt(data, 5);
		page.putSessionData("counter", data);
		
		// A fresh v1 loader stands for the next request. The restored Counter belongs to that new
		// loader and still has count 5, so the session value is rebuilt for the current loader
		// rather than returned as the original object.
		this.setRequest(loader(v1), session, null);
		page.initialize(new WebPageConfig());
		final WebData restored = page.getSessionData("counter");
		assertEquals(RequestContext.getCurrent().getClassLoader(), restored.getClass().getClassLoader());
		assertEquals(5, count(restored).getInt(restored));
		
		// With v2 the stored form no longer matches the class, so getSessionData throws
		// WebData.InvalidatedException with an InvalidClassException as its cause.
		this.setRequest(loader(v2), session, null);
		page.initialize(new WebPageConfig());
		try {
			page.getSessionData("counter");
			fail();
		} catch (final WebData.InvalidatedException e) {
			assertTrue(e.getCause() instanceof java.io.InvalidClassException);
		}
	}
	
	@Test
	public void classesBecomeSerializableOnLoad() throws Exception {
		final File bin = this.temp.newFolder("bin");
		// Plain declares no interface and Saved already declares Serializable. After loading, both
		// list Serializable exactly once, so the interface is added only when it is missing.
		this.compile(bin, ".", "data/Plain.java", "package data;\npublic class Plain {}\n");
		this.compile(bin, ".", "data/Saved.java", "package data;\npublic class Saved implements java.io.Serializable {}\n");
		final ClassLoader loader = loader(bin);
		assertEquals(Arrays.asList(Serializable.class), Arrays.asList(loader.loadClass("data.Plain").getInterfaces()));
		assertEquals(Arrays.asList(Serializable.class), Arrays.asList(loader.loadClass("data.Saved").getInterfaces()));
	}
	
	/** 指定のフォルダーのクラスを読み込みの時点で拡張するクラスローダーを返す */
	private static ClassLoader loader(final File classes) throws IOException {
		// With a null parent, this loader looks only at the bootstrap classes and the given
		// folder.
		final ClassLoader students = new URLClassLoader(new URL[] { classes.toURI().toURL() }, null);
		final List<ClassLoaderDelegate> delegates = Arrays.asList(new EducationClassLoaderDelegate(students));
		return new InterceptClassLoader(WebAppTest.class.getClassLoader(), delegates);
	}
	
	/**
	 * setAccessible is needed because count is package-private in a class of another package.
	 */
	private static Field count(final Object data) throws NoSuchFieldException {
		final Field field = data.getClass().getDeclaredField("count");
		field.setAccessible(true);
		return field;
	}
	
	private void compile(final File dir, final String classpath, final String path, final String source)
			throws IOException {
		// Each source is written under the temporary src folder and compiled into dir with the
		// system compiler. A nonzero exit fails the test.
		final File file = new File(this.temp.getRoot(), "src/" + path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), source);
		assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", classpath, "-d", dir.getPath(), file.getPath()));
	}
	
	/** 指定のパラメーター、セッション、出力先でリクエストを処理中にする */
	private void setRequest(final ClassLoader loader, final Map<String, Object> attributes, final StringWriter out) {
		// The session proxy backs getAttribute, setAttribute and removeAttribute with the given
		// map and returns null for any other method.
		final HttpSession session = fake(HttpSession.class, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getAttribute":
				return attributes.get(args[0]);
			case "setAttribute":
				return attributes.put((String) args[0], args[1]);
			case "removeAttribute":
				return attributes.remove(args[0]);
			default:
				return null;
			}
		});
		// The request proxy answers only getSession. The response proxy answers only getWriter,
		// with a new PrintWriter over out on each call.
		final HttpServletRequest request = fake(HttpServletRequest.class,
				(proxy, method, args) -> method.getName().equals("getSession") ? session : null);
		final HttpServletResponse response = fake(HttpServletResponse.class,
				(proxy, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(out, true) : null);
		RequestContext.setCurrent(new RequestContext(loader, null, request, response));
	}
	
	/**
	 * Any method the handler does not answer returns null. For a method with a primitive return
	 * type, the proxy then throws NullPointerException.
	 */
	private static <T> T fake(final Class<T> type, final java.lang.reflect.InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}
	
	/**
	 * Resolves the jar or folder a class was loaded from; this puts SDLoader and ASM on the
	 * server's classpath.
	 */
	private static String location(final Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
	
	/**
	 * Returns true once anything accepts a TCP connection on localhost:8888; the socket is closed
	 * right away.
	 */
	private boolean listening() {
		try (Socket socket = new Socket("localhost", 8888)) {
			return true;
		} catch (final IOException e) {
			return false;
		}
	}
	
	private static HttpURLConnection open(final String path, final String method, final String cookie)
			throws IOException {
		// HttpURLConnection connects lazily, so the request is sent only when the response code or
		// body is read.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8888" + path).openConnection();
		c.setRequestMethod(method);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		return c;
	}
	
	private static String body(final HttpURLConnection c) throws IOException {
		// Fails unless the status is 200, then reads the whole body as UTF-8.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
