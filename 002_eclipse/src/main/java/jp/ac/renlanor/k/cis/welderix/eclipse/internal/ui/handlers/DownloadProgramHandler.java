/*
 * Runs the sample download command: it asks for a source location, then for a source folder of the
 * selected project to save into, and hands both to a DownloadProgramJob that runs in the
 * background. Typed text is turned into a URL by toUrl, which the input dialog's validator also
 * calls, so OK can only be pressed for text that toUrl accepted. A cancel or an empty result at
 * any step makes execute return null without scheduling the job.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.LogUtil;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.download.DownloadProgramJob;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * サンプルのダウンロードを行う操作です。
 */
public class DownloadProgramHandler extends AbstractHandler {

	/** 入力されたURL・システムパスをチェックするクラス */
	private static enum UrlOrSystemPathValidator implements IInputValidator {

		INSTANCE;

		/**
		 * Returning null tells the InputDialog the text is acceptable; any non-null string is
		 * shown as the error and keeps the OK button disabled.
		 */
		public String isValid(String newText) {
			if (toUrl(newText) != null)
				return null;

			return Messages.DownloadProgramHandler_ERROR_SELECT_DESTINATION;
		}

	}

	/**{@inheritDoc}*/
	public Object execute(ExecutionEvent event) throws ExecutionException {
		//選択中プロジェクトを取得
		IProject project = ProjectHandlerUtil.getTargetProject(event);
		if (project == null) {
			return null;
		}
		//選択中Shellを返して変数に設定
		Shell shell = HandlerUtil.getActiveShellChecked(event);

		URL location = selectResource(shell);
		if (location == null)
			return null;

		IPackageFragmentRoot root = selectRoot(shell, project);
		if (root == null)
			return null;

		//UIをロックせず、バックグランドプロセスでDL処理
		Job job = new DownloadProgramJob(location, root);
		// Marked as a user job, so the platform shows its progress to the user instead of running
		// it silently.
		job.setUser(true);
		job.schedule();

		return null;
	}

	/**
	 * URLまたはファイルパスを入力して、場所を選択します。
	 * 決定を選択した場合、URLが返されます。
	 * @param shell シェル
	 * @return 選択されたURL
	 */
	private URL selectResource(Shell shell) {
		assert shell != null;
		//InputDialogのタイトルなどを設定してダイアログを生成
		InputDialog dialog = new InputDialog(
				shell,
				Messages.DownloadProgramHandler_TITLE_INPUT_SOURCE,
				Messages.DownloadProgramHandler_MESSAGE_INPUT_SOURCE,
				null,
				UrlOrSystemPathValidator.INSTANCE) {
					protected boolean isResizable() {
						return true;
					}
		};

		//決定以外が選択された場合は何も返さない
		if (dialog.open() != Window.OK) {
			return null;
		}

		//URLへ変換して返す
		return toUrl(dialog.getValue());
	}

	/**
	 * 文字列入力された場所をURLに変換します。
	 * @param path 場所
	 * @return URL
	 */
	static URL toUrl(String path) {
		// A string with a protocol the JVM knows, such as one starting with http:, is returned as
		// parsed; text with no protocol, such as samples/a.zip, throws and falls through to the
		// file check below.
		try {
			return new URL(path);
		} catch (MalformedURLException e) {
			File file = new File(path);
			// Only an existing regular file is accepted; a directory or a missing path gives null,
			// which the validator reports as an error.
			if (!file.exists() || !file.isFile()) {
				return null;
			}
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e2) {
				return null;
			}
		}
	}

	/**
	 * 保存先を選択します。
	 * @param shell シェル
	 * @param project プロジェクト
	 * @return 保存先を表すパッケージ断片のルート要素
	 */
	private IPackageFragmentRoot selectRoot(Shell shell, IProject project) {
		assert shell != null;
		assert project != null;

		IJavaProject javaProject = JavaCore.create(project);
		//リストオブジェクトを初期化
		List<IPackageFragmentRoot> roots = new ArrayList<IPackageFragmentRoot>();
		try {
			for (IPackageFragmentRoot root : javaProject.getPackageFragmentRoots()) {
				// Skipping library roots such as jars leaves only source folders as destinations;
				// SubmitProgramHandler.getScope applies the same rule.
				if (root.getKind() == IPackageFragmentRoot.K_BINARY) {
					continue;	//バイナリ(ライブラリ)は含めない
				}
				roots.add(root);
			}
		} catch (JavaModelException e) {
			// A failure reading the classpath is logged and treated like a cancel, with no dialog
			// shown.
			LogUtil.log(e);
			return null;
		}

		if (roots.isEmpty()) {	//保存先となるルートがない場合
            MessageDialog.openError(
                    shell,
                    Messages.DownloadProgramHandler_TITLE_NO_DESTINATION,
                    Messages.DownloadProgramHandler_MESSAGE_NO_DESTINATION);
            return null;
		} else if (roots.size() == 1) {	//保存先となるルートが一つしかない場合
            return roots.get(0);
		}

		ListDialog selection = new ListDialog(shell) {
			//複数選択を防止
			protected int getTableStyle() {
				return SWT.SINGLE	//複数選択不可
						| SWT.BORDER				//枠線
						;
			}
		};
		selection.setTitle(Messages.DownloadProgramHandler_TITLE_SELECT_DESTINATION);
		selection.setMessage(Messages.DownloadProgramHandler_MESSAGE_SELECT_DESTINATION);
		selection.setContentProvider(new ArrayContentProvider());
		selection.setLabelProvider(new JavaElementLabelProvider());
		selection.setInput(roots);
		selection.setBlockOnOpen(true);

		if (selection.open() != Window.OK) {
			return null;
		}

		Object[] result = selection.getResult();
		// Anything other than exactly one chosen root is treated as no choice, so the job is never
		// scheduled with an unclear destination.
		if (result.length != 1) {
			return null;
		}

		return (IPackageFragmentRoot) result[0];
	}

}
