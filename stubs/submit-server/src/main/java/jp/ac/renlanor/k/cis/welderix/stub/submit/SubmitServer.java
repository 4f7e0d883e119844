/*
 * Stand-in for the WeldeRix submission server (which cannot be had), written from what
 * WeldeRixSubmitClient sends and expects. It serves on the loopback interface:
 *   POST /tools/check/  (uid, userPassword as a form)        → <title>CHECK: OK</title> or CHECK: NG
 *   POST /tools/submit/ (uid, userPassword, file as multipart) → <title>SUBMIT: OK</title> and
 *       <p>SUBMIT_ID: id</p>, the zip stored as <store>/<id>.zip; or <div id="error"><ul><li>…
 * Usage: java -jar welderix-submit-server.jar <port> <accounts.properties (uid=password)> <store dir>
 */
package jp.ac.renlanor.k.cis.welderix.stub.submit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SubmitServer {
	private final Properties accounts = new Properties();
	private final File store;

	private SubmitServer(File accountsFile, File store) throws IOException {
		try(InputStream in = new FileInputStream(accountsFile)) {
			accounts.load(in);
		}
		this.store = store;
		if(!store.isDirectory() && !store.mkdirs()) {
			throw new IOException("cannot create " + store);
		}
	}

	/** Starts a server on the loopback interface; port 0 picks a free port. */
	public static HttpServer start(int port, File accountsFile, File store) throws IOException {
		SubmitServer server = new SubmitServer(accountsFile, store);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/tools/check/", ex -> server.handle(ex, true));
		http.createContext("/tools/submit/", ex -> server.handle(ex, false));
		http.start();
		return http;
	}

	public static void main(String[] args) throws IOException {
		if(args.length != 3) {
			System.err.println("usage: java -jar welderix-submit-server.jar <port> <accounts.properties> <store dir>");
			System.exit(2);
		}
		HttpServer http = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		String base = "http://localhost:" + http.getAddress().getPort();
		System.out.println("-Dwelderix.submit.checkUrl=" + base + "/tools/check/");
		System.out.println("-Dwelderix.submit.submitUrl=" + base + "/tools/submit/");
	}

	private void handle(HttpExchange ex, boolean check) throws IOException {
		try {
			if(!"POST".equals(ex.getRequestMethod())) {
				answer(ex, 405, page("405", "<p>POST only</p>"));
			} else if(check) {
				Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				answer(ex, 200, matches(form.get("uid"), form.get("userPassword"))
						? page("CHECK: OK", "<p>ようこそ</p>")
						: page("CHECK: NG", "<p>ID またはパスワードが違います</p>"));
			} else {
				answer(ex, 200, submit(ex));
			}
		} catch(RuntimeException | IOException e) {
			answer(ex, 500, page("500", "<p>" + e + "</p>"));
		} finally {
			ex.close();
		}
	}

	private String submit(HttpExchange ex) throws IOException {
		Map<String, FileItem> parts = new HashMap<>();
		List<String> reasons = new ArrayList<>();
		try {
			for(Map.Entry<String, List<FileItem>> e : new FileUpload(new DiskFileItemFactory()).parseParameterMap(context(ex)).entrySet()) {
				parts.put(e.getKey(), e.getValue().get(0));
			}
		} catch(FileUploadException e) {
			reasons.add("multipart として読めません: " + e.getMessage());
		}
		String uid = parts.containsKey("uid") ? parts.get("uid").getString() : null;
		String password = parts.containsKey("userPassword") ? parts.get("userPassword").getString() : null;
		if(!matches(uid, password)) {
			reasons.add("ID またはパスワードが違います");
		}
		FileItem file = parts.get("file");
		if(file == null || file.isFormField()) {
			reasons.add("提出ファイルがありません");
		} else if(!readableZip(file.get())) {
			reasons.add("提出ファイルが zip として読めません");
		}
		if(!reasons.isEmpty()) {
			StringBuilder body = new StringBuilder("<div id=\"error\"><ul>\n");
			for(String reason : reasons) {
				body.append("<li>").append(reason.replace("&", "&amp;").replace("<", "&lt;")).append("</li>\n");
			}
			return page("SUBMIT: NG", body.append("</ul></div>").toString());
		}
		File stored = File.createTempFile(uid.replaceAll("[^A-Za-z0-9_.-]", "_") + "-", ".zip", store);
		try {
			file.write(stored);
		} catch(Exception e) {
			throw new IOException(e);
		}
		String id = stored.getName().substring(0, stored.getName().length() - ".zip".length());
		return page("SUBMIT: OK", "<p>SUBMIT_ID: " + id + "</p>");
	}

	private boolean matches(String uid, String password) {
		return uid != null && password != null && password.equals(accounts.getProperty(uid));
	}

	/** A zip is readable when it has at least one entry and every entry reads to its end. */
	private static boolean readableZip(byte[] data) {
		int entries = 0;
		try(ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			for(ZipEntry e; (e = zip.getNextEntry()) != null; entries++) {
				zip.readAllBytes();
			}
		} catch(IOException e) {
			return false;
		}
		return entries > 0;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for(String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if(eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static RequestContext context(HttpExchange ex) {
		return new RequestContext() {
			@Override public String getCharacterEncoding() { return null; }
			@Override public String getContentType() { return ex.getRequestHeaders().getFirst("Content-Type"); }
			@Override @Deprecated public int getContentLength() { return -1; }
			@Override public InputStream getInputStream() { return ex.getRequestBody(); }
		};
	}

	private static String page(String title, String body) {
		return "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>\n" + body + "\n</body></html>\n";
	}

	private static void answer(HttpExchange ex, int status, String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
