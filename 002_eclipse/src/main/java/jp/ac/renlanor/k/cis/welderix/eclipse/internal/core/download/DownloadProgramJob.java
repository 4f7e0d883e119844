/*
 * Downloads a Java source program from a URL inside a workspace job, works out from its package
 * and main type name where it belongs under a package fragment root, writes it there and opens it
 * in an editor. runInWorkspace drives the steps in a fixed order: getSource fetches the stream and
 * hands it to SourceProgramAnalyzer, toFile maps the resulting SourceProgramInfo to an IFile,
 * write creates missing folders and the file, and open schedules the editor. Progress is split
 * 50/20/30 among fetch, locate and write. Problems the user must see are shown in an error dialog
 * on the display thread, and the job then ends with CANCEL_STATUS.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.download;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.LogUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * GPJavaサンプルプログラムをダウンロードするWorkspaceJob。
 */
public class DownloadProgramJob extends WorkspaceJob {
	/**
	 * Used as both the connect timeout and the read timeout of the connection.
	 */
	private static final int TIMEOUT = 20 * 1000; // msec; 20sec

	/** ビルドパス開始位置解決先のJavaパッケージ・ルート要素 */
	private IPackageFragmentRoot destination;

	/** プログラムの保存場所 */
	private URL location;

	/**
	 * 新規に作成する。
	 *
	 * @param source プログラムの場所URL
	 * @param destination Javaパッケージ・ルート要素; ビルドパス位置の解決先
	 */
	public DownloadProgramJob(URL source, IPackageFragmentRoot destination) {
		// Both arguments are required because every later step dereferences them; the job's
		// visible name comes from the message bundle.
		super(Messages.DownloadProgramJob_NAME);
		if (source == null) {
			throw new IllegalArgumentException("source is null");
		}
		if (destination == null) {
			throw new IllegalArgumentException("destination is null");
		}
		this.destination = destination;
		this.location = source;
	}

	/**
	 * The source must be analyzed before the target is known, because the file path is built from
	 * the parsed package and type name. A CoreException from write is not caught here and
	 * propagates to the job framework.
	 */
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		monitor.beginTask(Messages.DownloadProgramJob_TASK, 100);
		try {
			SourceProgramInfo source = getSource(new SubProgressMonitor(monitor, 50));

			// A unit is rejected only when it has neither a package declaration nor any type
			// declaration, e.g. a downloaded HTML page that parses to nothing.
			if (!source.isJavaLike()) {
				showError(MessageFormat.format(Messages.DownloadProgramJob_ERROR_NOT_JAVA,
						location.toExternalForm()));
				return Status.CANCEL_STATUS;
			}

			IFile target = toFile(new SubProgressMonitor(monitor, 20), source);
			// Checking existence before write means an existing file is reported as a duplicate
			// and never reaches target.create.
			if (target.exists()) {
				showError(MessageFormat.format(Messages.DownloadProgramJob_ERROR_DUPLICATE,
						source.getSimpleName(), source.getPackageName()));
				return Status.CANCEL_STATUS;
			}

			write(new SubProgressMonitor(monitor, 30), source, target);
			open(target);

			return Status.OK_STATUS;
		} catch (OperationCanceledException e) {
			return Status.CANCEL_STATUS;
		} catch (IOException e) {
			LogUtil.log(IStatus.ERROR,
					MessageFormat.format(Messages.DownloadProgramJob_ERROR_CANNOT_LOAD_LOG,
							location.toExternalForm()), e);
			String reason = getMessage(e);
			showError(MessageFormat.format(Messages.DownloadProgramJob_ERROR_CANNOT_LOAD,
					reason, location.toExternalForm()));
			return Status.CANCEL_STATUS;
		} finally {
			// Runs on every path, including the early returns above.
			monitor.done();
		}
	}

	/**
	 * 例外の説明を返す。
	 *
	 * @param exception 取得に失敗した際に投げられる例外
	 * @return 説明文字列。メッセージが{@code null}の場合、例外クラスのシンプル名
	 */
	private String getMessage(Exception exception) {
		assert exception != null;

		// Falls back to the exception's class name, so an IOException with no message is shown as
		// "IOException".
		String message = exception.getMessage();
		if (message != null) {
			return message;
		}
		return exception.getClass().getSimpleName();
	}

	/**
	 * エラー・ダイアログを表示する。
	 *
	 * @param message 表示するメッセージ
	 */
	private void showError(final String message) {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec blocks the job thread until the dialog is dismissed, so the job returns only
		// after the user has closed it.
		display.syncExec(new Runnable() {

			public void run() {
				MessageDialog.openError(display.getActiveShell(),
						Messages.DownloadProgramJob_TITLE_ERROR, message);
			}
		});
	}

	/**
	 * サンプル・ファイルのリソース位置を返す。進捗: 10
	 *
	 * @param monitor 進行監視モニタ
	 * @param source プログラムの情報
	 * @return プログラムを書き込むファイル・リソース
	 */
	private IFile toFile(IProgressMonitor monitor, SourceProgramInfo source) {
		assert monitor != null;
		assert source != null;

		// Reports 5 units after the container is found; done in the finally block accounts for the
		// rest.
		monitor.beginTask(Messages.DownloadProgramJob_TASK_COMPUTE_DESTINATION, 10);
		try {
			// フォルダを見つける 5
			IContainer container = findContainer();
			monitor.worked(5);

			// プログラム・ファイル 5
			return container.getFile(source.getResourcePath());
		} finally {
			monitor.done();
		}
	}

	/**
	 * サンプル・ファイルを書き込むフォルダを見つける。
	 *
	 * @return パッケージ・フォルダ
	 */
	private IContainer findContainer() {
		// The package fragment root's own resource is the base folder; package subfolders are
		// added by getResourcePath, not here.
		return (IContainer) destination.getResource();
	}

	/**
	 * プログラムのソースの情報を返す。{@link URL}から読み出す。進捗: 100
	 *
	 * @param monitor 進行監視モニタ
	 * @return プログラムの情報
	 * @throws IOException 読み出しに失敗した場合。{@link FileNotFoundException}が含まれる
	 * @throws OperationCanceledException 処理がキャンセルされた場合
	 */
	private SourceProgramInfo getSource(IProgressMonitor monitor) throws IOException {
		assert monitor != null;

		// 20 units are reported once the stream is open and 80 go to the analyzer.
		monitor.beginTask(Messages.DownloadProgramJob_TASK_FETCH_SOURCE, 100);
		try {
			// Cancellation is checked before the connection is opened and again after the stream
			// is obtained, because both of those calls can block for up to TIMEOUT.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			InputStream input;
			URLConnection connection = location.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// The status is checked before getInputStream, so a non-200 HTTP reply is turned into
			// this class's own message instead of whatever the stream would throw.
			checkIfHttp(connection);
			input = connection.getInputStream();
			try {
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				monitor.worked(20);
				return SourceProgramAnalyzer.analyze(new SubProgressMonitor(monitor, 80),
						destination.getJavaProject(), input);
			} finally {
				// Closing in finally releases the stream even when analysis throws or is
				// cancelled.
				input.close();
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * HTTPのステータスを調べる。
	 *
	 * @param connection 接続しているコネクション
	 * @throws IOException HTTPステータスが{@code 200}で無い場合
	 */
	private void checkIfHttp(URLConnection connection) throws IOException {
		assert connection != null;

		// Only HTTP connections are checked; other URL schemes such as file: go straight to
		// reading the stream.
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			// Any status other than 200, e.g. 404 or 500, becomes an IOException naming the URL,
			// which runInWorkspace logs and reports as a load failure.
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(MessageFormat.format(
						Messages.DownloadProgramJob_ERROR_NOT_FOUND,
						location.toExternalForm()));
			}
		}
	}

	/**
	 * プログラムのソースを指定のファイルへ書き込む。進捗: 10
	 *
	 * @param monitor 進行監視モニタ
	 * @param source プログラムのソース情報
	 * @param target プログラムを書き込むべきファイル・リソース
	 * @throws CoreException ファイルの書き込みに失敗した場合
	 */
	private void write(IProgressMonitor monitor, SourceProgramInfo source, IFile target)
			throws CoreException {
		assert monitor != null;
		assert source != null;
		assert target != null;

		// One unit is reported after encoding, eight go to file creation, and done covers the last
		// one.
		monitor.beginTask(Messages.DownloadProgramJob_TASK_EMIT_PROGRAM, 10);
		try {
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			// The text is encoded in the charset the workspace would use for this file, so the
			// editor reads back exactly the characters that were decoded.
			Charset charset = getCharset(target);
			InputStream content = new ByteArrayInputStream(source.getDocument().getBytes(charset));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			monitor.worked(1);
			// Missing package folders must exist before the file can be created in them.
			createFolder(target.getParent());
			target.create(content, true, new SubProgressMonitor(monitor, 8));
		} finally {
			monitor.done();
		}
	}

	/**
	 * 指定のフォルダを作成する。
	 *
	 * @param container 作成されるサブリソース
	 * @throws CoreException なんらかの原因から作成できない場合
	 */
	private void createFolder(IContainer container) throws CoreException {
		// Recursion stops at the first existing ancestor and then creates folders outward, e.g.
		// with a existing and a/b/c missing it creates a/b and then a/b/c.
		if (container.exists()) {
			return;
		}
		createFolder(container.getParent());
		switch (container.getType()) {
		case IResource.FOLDER:
			IFolder folder = (IFolder) container;
			folder.create(true, true, new NullProgressMonitor());
			break;
		default:
			// Reached when a missing container is not a folder, such as a project that does not
			// exist; the whole write then fails with a CoreException.
			throw new CoreException(new Status(IStatus.ERROR, "welderix-eclipse", //$NON-NLS-1$
					MessageFormat.format(Messages.DownloadProgramJob_ERROR_CANNOT_CREATE_FOLDER,
						container)));
		}
	}

	/**
	 * リソースの文字エンコードを返す。
	 *
	 * @param target 対象リソース
	 * @return 文字セット; 設定の場合は、その値。未設定もしくはサポートされない場合、プラットフォームの
	 *         デフォルトセット
	 * @throws CoreException プロパティの取得に失敗した場合
	 */
	private Charset getCharset(IFile target) throws CoreException {
		assert target != null;

		String name;
		// Passing true asks for the effective charset, inherited from the parent, project or
		// workspace when the file sets none, which applies even though the file does not exist
		// yet.
		name = target.getCharset(true);
		if ((name != null) && Charset.isSupported(name)) {
			return Charset.forName(name);
		}
		return Charset.defaultCharset();
	}

	/**
	 * 指定のリソースのエディタを開く。
	 *
	 * @param target リソース
	 */
	private void open(final IFile target) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// asyncExec lets the job finish without waiting for the editor to open.
		display.asyncExec(new Runnable() {
			public void run() {
				openEditor(target, getEditorId(target));
			}

		});
	}

	/**
	 * 指定のリソースを編集するエディタIDを返す。
	 *
	 * @param file リソース
	 * @return このリソースを編集するエディタID; 存在しない場合デフォルト・テキストエディタ
	 */
	static String getEditorId(IFile file) {
		IEditorRegistry editors = PlatformUI.getWorkbench().getEditorRegistry();
		// The default editor is looked up by file name, so a .java file gets whatever editor is
		// registered for that extension; the text editor id is the fallback when none is
		// registered.
		IEditorDescriptor editorDesc = editors.getDefaultEditor(file.getName());
		if (editorDesc == null) {
			return "org.eclipse.ui.DefaultTextEditor"; //$NON-NLS-1$
		}
		return editorDesc.getId();
	}

	/**
	 * 指定のエディタを開く。
	 *
	 * @param file 編集するファイル
	 * @param editorId エディタ
	 * @see IWorkbenchPage#openEditor(IEditorInput, String)
	 * @return 開いたエディタ; 失敗した場合null
	 */
	static IEditorPart openEditor(IFile file, String editorId) {
		assert file != null;
		assert editorId != null;

		IWorkbench workbench;
		IWorkbenchWindow window;

		workbench = PlatformUI.getWorkbench();

		window = workbench.getActiveWorkbenchWindow();
		// Null is returned, and nothing is opened, when there is no active window or page.
		if (window == null) {
			return null;
		}

		IWorkbenchPage page;
		page = window.getActivePage();
		if (page == null) {
			return null;
		}

		FileEditorInput input;
		input = new FileEditorInput(file);
		IEditorPart found;
		// An editor already showing this file is brought to the front instead of opening a second
		// one.
		found = page.findEditor(input);
		if (found != null) {
			page.activate(found);
			return found;
		}
		try {
			return page.openEditor(input, editorId, true);
		} catch (PartInitException e) {
			// Failure to open is only logged as a warning, because the file has already been
			// written successfully.
			LogUtil.log(IStatus.WARNING, e.getMessage(), e);
			return null;
		}
	}
}
