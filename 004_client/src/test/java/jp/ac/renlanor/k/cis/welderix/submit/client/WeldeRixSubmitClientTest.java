/*
 * Runs WeldeRixSubmitClient against the stub SubmitServer, started once for the class with one
 * account, s1234/pass, and a temporary store folder. startServer points the
 * welderix.submit.checkUrl and submitUrl system properties at it, and stopServer clears them. The
 * tests cover login check results, the zip stored by a submission, the server's reasons carried in
 * SubmitException, and cancelling before anything is sent.
 */
package jp.ac.renlanor.k.cis.welderix.submit.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import jp.ac.renlanor.k.cis.welderix.stub.submit.SubmitServer;

public class WeldeRixSubmitClientTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static HttpServer server;
	private static File store;

	@BeforeClass
	public static void startServer() throws IOException {
		File accounts = tmp.newFile("accounts.properties");
		// ISO-8859-1 is the encoding Properties.load uses for a byte stream.
		Files.write(accounts.toPath(), "s1234=pass\n".getBytes(StandardCharsets.ISO_8859_1));
		store = tmp.newFolder("store");
		// Port 0 lets the server pick a free port, which is then read back from its address to
		// build the URLs.
		server = SubmitServer.start(0, accounts, store);
		String base = "http://localhost:" + server.getAddress().getPort();
		System.setProperty("welderix.submit.checkUrl", base + "/tools/check/");
		System.setProperty("welderix.submit.submitUrl", base + "/tools/submit/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		System.clearProperty("welderix.submit.checkUrl");
		System.clearProperty("welderix.submit.submitUrl");
	}

	/**
	 * String content gives a TEXT deliverable read through a StringReader; any other content must
	 * be a File and gives BINARY.
	 */
	private static Deliverable deliverable(String group, String path, Object content) {
		return new Deliverable() {
			public Kind getKind() { return content instanceof String ? Kind.TEXT : Kind.BINARY; }
			public Path getGroup() { return Path.valueOf(group); }
			public Path getPath() { return Path.valueOf(path); }
			// submitStoresZip compares all 3000 stored bytes, so a client read that stops once
			// available() is 0 fails that test.
			public InputStream getBinaryContent() throws IOException {
				// 終わりの前でも available() が 0 を返すストリームです．
				return new FilterInputStream(new FileInputStream((File) content)) {
					public int available() { return 0; }
				};
			}
			public Reader getTextContent() { return new StringReader((String) content); }
		};
	}

	@Test
	public void check() throws IOException {
		assertEquals(SubmitClient.Status.OK, new WeldeRixSubmitClient(new SubmitterCredencial("s1234", "pass")).check());
		assertEquals(SubmitClient.Status.AUTHORIZATION_FAILURE,
				new WeldeRixSubmitClient(new SubmitterCredencial("s1234", "wrong")).check());
		int port;
		// The port is bound and released at once, so nothing listens there and the connection is
		// refused, giving CONNECTION_FAILURE; both URLs are given to the constructor.
		try(ServerSocket unused = new ServerSocket(0)) {
			port = unused.getLocalPort();
		}
		String url = "http://localhost:" + port + "/tools/check/";
		assertEquals(SubmitClient.Status.CONNECTION_FAILURE,
				new WeldeRixSubmitClient(new SubmitterCredencial("s1234", "pass"), url, url).check());
	}

	@Test
	public void submitStoresZip() throws Exception {
		// The text has non-ASCII characters, one of them a surrogate pair, so the byte comparison
		// below fails unless the entry holds UTF-8.
		String text = "class A { String s = \"日本語 \uD83D\uDE00\"; }\n";
		byte[] binary = new byte[3000];
		for(int i = 0; i < binary.length; i++) {
			// The cast wraps i * 7; for example, i = 40 gives 280, stored as 24, and the values
			// above 127 become negative bytes.
			binary[i] = (byte) (i * 7);
		}
		File binaryFile = tmp.newFile("b.bin");
		Files.write(binaryFile.toPath(), binary);
		String id = new WeldeRixSubmitClient(new SubmitterCredencial("s1234", "pass")).submit(new TaskMonitor.Null(), Arrays.asList(
				deliverable("ex1/task2", "src/A.java", text), deliverable("ex1/task2", "img/b.bin", binaryFile)));

		Map<String, byte[]> entries = new HashMap<>();
		// The stub stores the upload as <id>.zip in store. Entries are expected under the
		// deliverable paths without the group, for example src/A.java.
		try(ZipFile zip = new ZipFile(new File(store, id + ".zip"))) {
			for(ZipEntry e : Collections.list(zip.entries())) {
				entries.put(e.getName(), zip.getInputStream(e).readAllBytes());
			}
		}
		assertEquals(2, entries.size());
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), entries.get("src/A.java"));
		assertArrayEquals(binary, entries.get("img/b.bin"));
		// Checks that no zip named after the group, with its slash made a dot, is left in the
		// system temp folder.
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "ex1.task2.zip").exists());
	}

	@Test
	public void refusalCarriesServerReasons() {
		try {
			new WeldeRixSubmitClient(new SubmitterCredencial("s1234", "wrong")).submit(new TaskMonitor.Null(),
					Arrays.asList(deliverable("ex9", "A.java", "class A {}")));
			fail();
		} catch(SubmitException e) {
			// With a wrong password the stub answers SUBMIT: NG with its reasons as list items,
			// and each is expected in the message as a line that starts with "・".
			assertTrue(e.getMessage(), e.getMessage().contains("・ID またはパスワードが違います\n"));
		}
	}

	@Test
	public void cancelBeforeSubmit() throws SubmitException {
		TaskMonitor monitor = new TaskMonitor.Null();
		// With cancel already requested, submit must throw TaskCanceledException before leaving
		// canceled.task.zip behind. It must also have closed the monitor, since a second close
		// throws IllegalStateException.
		monitor.requestCancel();
		try {
			new WeldeRixSubmitClient(new SubmitterCredencial("s1234", "pass")).submit(monitor,
					Arrays.asList(deliverable("canceled/task", "A.java", "class A {}")));
			fail();
		} catch(TaskCanceledException e) {
			// 期待どおり
		}
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "canceled.task.zip").exists());
		try {
			monitor.close();
			fail("submit() がモニタを閉じていません");
		} catch(IllegalStateException e) {
			// 期待どおり
		}
	}
}
