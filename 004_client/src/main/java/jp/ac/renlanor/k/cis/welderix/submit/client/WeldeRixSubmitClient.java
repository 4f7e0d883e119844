/*
 * HTTP client that checks credentials against one URL and submits deliverables to another. check
 * posts the id and password as a URL-encoded form and maps the response text to a Status. submit
 * takes a three-tick root monitor through three steps: zipping the deliverables into a temporary
 * file under the JVM temp directory, building a multipart body with the credentials and that file,
 * and posting it. It then looks for a marker string in the HTML response and pulls out the submit
 * ID or the error list with regular expressions. post is shared by both operations and turns
 * transport errors into SubmitException.
 */
package jp.ac.renlanor.k.cis.welderix.submit.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WeldeRixSubmitClient implements SubmitClient {
	
	/**
	 * Charset for the bytes written into each text zip entry, whatever charset the Reader decoded
	 * from.
	 */
	private static final String ENCODING = "UTF-8";
	/** 一時ファイルを保存できるディレクトリを表すパスです． */
	private static final String TMP_DIR = System.getProperty("java.io.tmpdir");
	
	/** エラーメッセージが含まれる HTML 領域を検索するための正規表現です．*/
	private static final Pattern PATTERN_ERROR_BLOCK = Pattern.compile("<div id=\"error\"(.*?)</div>", Pattern.MULTILINE | Pattern.DOTALL);
	/** 個々のエラーメッセージの内容を抽出するための正規表現です．*/
	private static final Pattern PATTERN_ERROR_MESSAGE_BLOCK = Pattern.compile("<li>(.*?)</li>");
	/** 提出 ID を抽出するための正規表現です．*/
	private static final Pattern PATTERN_SUBMIT_ID = Pattern.compile("<p>SUBMIT_ID: (.*?)</p>", Pattern.MULTILINE | Pattern.DOTALL);
	
	
	/**
	 * Supplies the id and password sent with every request.
	 */
	private SubmitterCredencial credencial;
	/**
	 * The default endpoints come from system properties read when the instance is created; the
	 * three-argument constructor replaces both.
	 */
	private String checkUrl = System.getProperty("welderix.submit.checkUrl", "https://submit.example/tools/check/");
	/** 認証が正常に出来ているかチェックするときに用いる文字列です．*/
	private static final String CHECK_OK = "<title>CHECK: OK</title>";
	private String submitUrl = System.getProperty("welderix.submit.submitUrl", "https://submit.example/tools/submit/");
	/** 提出に成功したかどうかをチェックするときに用いる文字列です．*/
	private static final String SUBMIT_OK = "<title>SUBMIT: OK</title>";
	
	

	public WeldeRixSubmitClient(SubmitterCredencial credencial) {
		assert credencial != null;
		this.credencial = credencial;
	}

	public WeldeRixSubmitClient(SubmitterCredencial credencial, String checkUrl, String submitUrl) {
		assert credencial != null;
		this.credencial = credencial;
		this.checkUrl = checkUrl;
		this.submitUrl = submitUrl;
	}


	/**
	 * A non-empty body yields OK or AUTHORIZATION_FAILURE depending on whether CHECK_OK occurs in
	 * it; an empty body, an encoding problem or any failure reported by post all end as
	 * CONNECTION_FAILURE.
	 */
	@Override
	public Status check() {
		
		// post するデータを構築します．
		List <NameValuePair> formparams = new ArrayList <NameValuePair> ();
        formparams.add(new BasicNameValuePair("uid", credencial.getId())); //uid パラメータを生成します．
        formparams.add(new BasicNameValuePair("userPassword", credencial.getPassword())); //userPassword パラメータを生成します．
        try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
			
			// サーバへポストします．
			String responseBody = post(checkUrl, entity);
			
			// An empty body falls through to the final return below.
			if(! "".equals(responseBody)) {
				if(responseBody.indexOf(CHECK_OK) != -1) {
					return Status.OK;
				} else {
					return Status.AUTHORIZATION_FAILURE;
				}
			}
		} catch (UnsupportedEncodingException e) {
			return Status.CONNECTION_FAILURE;
		} catch (SubmitException e) {
			return Status.CONNECTION_FAILURE;
		}
		return Status.CONNECTION_FAILURE;
	}
	
	
	/** サーバへ提出物をアップロードします．
	 * 成功した場合は, 提出ID を返します．
	 * 失敗した場合は，SubmitException を投げます．
	 */
	@Override
	public String submit(TaskMonitor rootMonitor, List<Deliverable> deliverables) throws SubmitException {
		// deliverables must also be non-empty, since the zip file is named after the first
		// element's group.
		assert rootMonitor != null;
		assert deliverables != null;

		// 進捗を表示するためのモニタが何個あるか決めておく．
		int tickCount = 3;
		// Three ticks match the three steps below, each of which reports processed(1); open
		// requires a fresh monitor, since TaskMonitor.Null rejects a second open.
		rootMonitor.open(tickCount);
		//提出するファイル名を格納する一時ファイル.
		File saveTemporaryFile = null;
		try {

			// 1.成果物を zip ファイルにまとめます．
			{
				rootMonitor.doing("成果物を zip ファイルにまとめています");
				// A group of "ex1/task2" gives the file ex1.task2.zip in the temp directory; the
				// slashes are replaced so the name does not denote subdirectories.
				String groupName = deliverables.get(0).getGroup().toString();
				// Assigned before writing starts so the finally block also deletes a partially
				// written file.
				saveTemporaryFile = new File(TMP_DIR, groupName.replaceAll("/", ".") + ".zip"); //ファイルの拡張子に zip をつけています．

				// zip ファイルを作成します．
				try {
					// ユーザーに処理の停止指示が出ていないか確認します．
					TaskCanceledException.raiseIfRequested(rootMonitor);
					// The sub-monitor gets one tick per deliverable and is opened and closed
					// inside createZipFile.
					createZipFile(rootMonitor.subTask(deliverables.size()), deliverables, saveTemporaryFile);
				} catch (IOException e) {
					throw new SubmitException("成果物を zip ファイルに圧縮するのに失敗しました。");
				}
				rootMonitor.processed(1); //現在の zip ファイル作成が終わったことを進捗モニタに伝えます．
			}
			
			// ユーザーに処理の停止指示が出ていないか確認します．
			TaskCanceledException.raiseIfRequested(rootMonitor);

			// 2.post するメディアを作成します．
			MultipartEntity mpEntity;
			{
				rootMonitor.doing("提出データを作成しています");
				mpEntity = new MultipartEntity();
				try {
					mpEntity.addPart("uid", new StringBody(credencial.getId())); //uid パラメータを生成します．
					mpEntity.addPart("userPassword", new StringBody(credencial.getPassword())); //userPassword パラメータを生成します．
					// The file part reads from the temporary file when the request is sent, so the
					// file must exist until post returns; deletion happens only in finally.
					mpEntity.addPart("file", new FileBody(saveTemporaryFile, "application/octet-stream")); //file パラメータを生成します．
				} catch (UnsupportedEncodingException e) {
					throw new SubmitException("不正なエンコーディング指定です。");
				}
				rootMonitor.processed(1);
			}

			
			// ユーザーに処理の停止指示が出ていないか確認します．
			TaskCanceledException.raiseIfRequested(rootMonitor);
			
			// 3.送信を行います．
			{
				rootMonitor.doing("成果物を提出しています。");
				// Transport failures surface here as SubmitException and propagate after the
				// finally block runs.
				String responseBody = post(submitUrl, mpEntity);
				if("".equals(responseBody)) {
					throw new SubmitException("予期せぬ原因により成果物の提出に失敗しました。");
				} else {
					// "SUBMIT: OK" が含まれない場合は提出に失敗しています．
					if(responseBody.indexOf(SUBMIT_OK) == -1) {
						throw new SubmitException("成果物の提出に失敗しました。\n原因: \n" + getErrorMessage(responseBody));
					} else {
						// Success requires the SUBMIT_OK marker; only then is the ID extracted.
						return getSubmitID(responseBody);
					}
				}
			}
			
		} finally {
			
			//正常であれ、異常終了であれ、作成したファイルは消去します．
			if(saveTemporaryFile != null) {
				// Runs on every exit path, including a TaskCanceledException thrown between steps.
				saveTemporaryFile.delete();
			}
			rootMonitor.close();
		}
	}
	
	
	/** サーバへ postします．
	 * 成功した場合はサーバから返されたテキストを返します．
	 * 失敗した場合は，SubmitException を投げます．
	 */
	private String post(String url, HttpEntity entity) throws SubmitException {
		// Each call creates its own DefaultHttpClient and shuts its connection manager down in
		// finally, so no connection is shared between calls.
		assert url != null;
		assert entity != null;
		// POSTの準備をします．
		// Create a new HttpClient and Post Header
        HttpClient httpclient = new DefaultHttpClient();
        try {
        	
        	// 暗号化通信を行うための設定をします．
        	SSLSocketFactory socketFactory;
			socketFactory = SSLSocketFactory.getSocketFactory();
            
            // Registers the default SSL socket factory for the https scheme on port 443.
            Scheme sch = new Scheme("https", socketFactory, 443);
            httpclient.getConnectionManager().getSchemeRegistry().register(sch);
            
        	// POSTの内容を作成します．
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(entity);
	        
        	// Create a response handler
        	// エラーが発生するとHttpResponseExceptionがスローされます．
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler returns the body as a string for success statuses and throws
            // HttpResponseException, a ClientProtocolException, for status codes of 300 or above,
            // so those reach the first catch.
            String responseBody = httpclient.execute(httppost, responseHandler);
			return responseBody;
		} catch (ClientProtocolException e) {
			// This catch must precede the IOException one because ClientProtocolException is its
			// subclass.
			throw new SubmitException("不正なプロトコルが指定されました。" + e.getMessage());
		} catch (IOException e) {
			throw new SubmitException("通信に失敗しました" + e.getMessage());
		} finally {
	        httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * レスポンスから提出 ID を取得します．
	 * 取得に失敗した場合はユーザー向けに甘いメッセージを返します．
	 */
	private String getSubmitID(String responseBody) {
		// Takes the first capture of the SUBMIT_ID paragraph: "<p>SUBMIT_ID: 42</p>" gives "42";
		// the reluctant group stops at the first closing tag.
		Matcher matcher = PATTERN_SUBMIT_ID.matcher(responseBody);
		if(matcher.find()) {
			return matcher.group(1);
		} else {
			return "提出 ID が見つかりませんでした。提出自体は完了しているので問題ありません。サーバ側の仕様に変更が生じた可能性があります。";
		}
	}

	/**
	 * レスポンスからエラーメッセージを取得します．
	 * 取得に失敗した場合はユーザー向けに甘いメッセージを返します．
	 */
	private String getErrorMessage(String responseBody) {
		// Only the first error div is examined; each list item inside it becomes a bullet line,
		// and a div without items falls back to the same generic message as having no div.
		Matcher matcher = PATTERN_ERROR_BLOCK.matcher(responseBody);
		if(matcher.find()) {
			String errBlock = matcher.group(1);
			matcher = PATTERN_ERROR_MESSAGE_BLOCK.matcher(errBlock);
			StringBuilder errMsgs = new StringBuilder();
			while(matcher.find()) {
				errMsgs.append("・").append(matcher.group(1)).append("\n");
			}
			if(0 < errMsgs.length()) {
				return errMsgs.toString();
			}
		}
		return "エラーが見つかりませんでした。サーバ側の仕様に変更が生じた可能性があります。";
	}

	/**　成果物をzip形式で圧縮します．
	 */
	protected void createZipFile(
			TaskMonitor monitor,
			List<Deliverable> deliverables, File outputFile) throws IOException {
		assert monitor != null;
		assert outputFile != null;
		assert deliverables != null;
		// One tick per deliverable, matching the processed(1) at the end of each loop pass.
		monitor.open(deliverables.size());
		
		ZipOutputStream zipOutStream = null;
		try {
			zipOutStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
			for(Deliverable deliverable : deliverables) {
				monitor.doing("成果物を zip ファイルにまとめています: " + deliverable.getPath().toString());
				// The entry name is the deliverable's path without its group.
				ZipEntry entry = new ZipEntry(deliverable.getPath().toString());
                zipOutStream.putNextEntry(entry);
                if(deliverable.getKind() == Deliverable.Kind.TEXT) {
                	// テキストの場合: すべて読んでから UTF-8 で書き出します (サロゲートペアを分けないため)．
                	BufferedReader reader = new BufferedReader(deliverable.getTextContent());
                	try {
                		StringBuilder text = new StringBuilder();
                		int c;
                		while((c = reader.read()) != -1) {
                			text.append((char)c);
                		}
                		zipOutStream.write(text.toString().getBytes(ENCODING));
                	} finally {
                		reader.close();
                	}
                } else if(deliverable.getKind() == Deliverable.Kind.BINARY) {
                	// バイナリの場合: 入力をそのまま出力に送ります．
                	InputStream inputStream = new BufferedInputStream(deliverable.getBinaryContent());
                	try {
	                	// Copies the whole stream into the current entry.
	                	inputStream.transferTo(zipOutStream);
                	} finally {
                		inputStream.close();
                	}
                } else {
                	// Reached when getKind returns null.
                	throw new IllegalStateException();
                }
                // Each entry must be closed before putNextEntry starts the next one.
                zipOutStream.closeEntry();
                monitor.processed(1);
	        }
			// finish writes the zip's central directory; the close in finally then also closes the
			// underlying file stream.
			zipOutStream.finish();
		} finally {
			if(zipOutStream != null) {
				zipOutStream.close();
			}
			// Closing even on failure keeps the sub-monitor's open and close balanced.
			monitor.close();
		}
	}


	
}
