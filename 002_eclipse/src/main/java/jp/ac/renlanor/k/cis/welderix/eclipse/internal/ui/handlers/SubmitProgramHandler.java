/*
 * Runs the program submission command: after saving unsaved editors it lets the user pick a
 * package from the selected project's source folders, keeps only packages whose folder holds at
 * least one file, asks for confirmation and schedules a SubmitProgramJob. selectPackage loops over
 * the package dialog in selectPackage0 and the checks in filter and accept until a usable package
 * is chosen or the user gives up. A cancel or an empty result at any step makes execute return
 * null without submitting.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers;

import java.util.ArrayList;
import java.util.List;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.LogUtil;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.submit.SubmitProgramJob;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.dialogs.ConfirmSubmitDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * プログラムの提出を行う操作です。
 */
public class SubmitProgramHandler extends AbstractHandler {

	/**{@inheritDoc}*/
	public Object execute(ExecutionEvent event) throws ExecutionException {
		//選択中JAVAプロジェクトを取得
		IProject project = ProjectHandlerUtil.getTargetProject(event);
		if (project == null) {
			return null;
		}
		//選択中のWorkbenchWindowを取得
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        //すべてのdirtyなエディタをセーブ
		if (!ProjectHandlerUtil.saveDirtyEditors(window)) {
			return null;
		}
		//選択中Shellを取得して設定
		Shell shell = HandlerUtil.getActiveShellChecked(event);

		//選択ダイアログを表示して、選択済みのパッケージを変数にセット
		IPackageFragment[] selected = selectPackage(window, shell, project);
		// Both null and an empty array mean nothing usable was chosen.
		if (selected == null || selected.length == 0) {
			return null;
		}

		//選択したパッケージを表示して、実行可能か否か
		if (!confirm(shell, selected)) {
			return null;
		}

		try {
			SubmitProgramJob job = new SubmitProgramJob(selected);
			job.setUser(true);
			job.schedule();
		} catch (CoreException e) {
			// Creating the job can throw CoreException; it is logged and shown in an error dialog,
			// and nothing is scheduled.
			LogUtil.log(e);
			ErrorDialog.openError(shell, "Error", "Failed to open a package",e.getStatus());
		}

		return null;
	}

	/**
	 * 実行するパッケージ断片を選択します。
	 * 選択されたもののうち、配下にファイルをもつパッケージ断片のみです。
	 * @param window ウィンドウ
	 * @param shell シェル
	 * @param project プロジェクト
	 * @return 選択されたパッケージ断片
	 */
	private IPackageFragment[] selectPackage(
			IWorkbenchWindow window,
			Shell shell,
			IProject project) {
		assert window != null;
		assert shell != null;
		assert project != null;

		// Repeats the dialog until at least one chosen package holds a file; a cancel, or a No on
		// the empty-package question, returns null.
		while (true) {
			IPackageFragment[] result = selectPackage0(window, shell, project);
			if (result == null) {
				return null;
			}
			IPackageFragment[] filtered = filter(result);
			if (filtered.length >= 1) {
				return filtered;
			}
			// openQuestion returns true for Yes, which reopens the package dialog.
			boolean retry = MessageDialog.openQuestion(
					shell,
					Messages.SubmitProgramHandler_TITLE_EMPTY_PACKAGE,
					Messages.SubmitProgramHandler_MESSAGE_EMPTY_PACKAGE);
			if (!retry) {
				return null;
			}
		}
	}

	/**
	 * 配下にファイルが実在するパッケージのみをフィルタリングします。
	 * @param packages パッケージ
	 * @return フィルタリングされたパッケージ
	 */
	private IPackageFragment[] filter(IPackageFragment[] packages) {
		assert packages != null;

		// Keeps the packages that pass accept in their input order; an empty result means none
		// passed.
		List<IPackageFragment> results = new ArrayList<IPackageFragment>();
		for (int i = 0; i < packages.length; i++) {
			if (accept(packages[i])) {
				results.add(packages[i]);
			}
		}

		return results.toArray(new IPackageFragment[results.size()]);
	}

	/**
	 * 配下にファイルがある場合に<code>true</code>を返します。
	 * @param fragment パッケージ断片
	 * @return 配下にファイルがある場合に<code>true</code>
	 */
	private boolean accept(IPackageFragment fragment) {
		assert fragment != null;

		try {
			IResource folder = fragment.getCorrespondingResource();
			// Only a package backed by a workspace folder is checked; one with no resource, or
			// whose resource is a project rather than a folder, is rejected.
			if (folder == null || folder.getType() != IResource.FOLDER) {
				return false;
			}

			class Finder implements IResourceVisitor {
				boolean found = false;
				/**
				 * Visits depth first from the package folder: a folder returns true to descend
				 * until a file has been seen, after which further folders are skipped; a file sets
				 * found. Files in subfolders count too, so package a with no files of its own but
				 * a file at a/b/X.java still passes.
				 */
				public boolean visit(IResource resource) throws CoreException {
					if (resource.getType() == IResource.FOLDER) {
						if (found) {
							return false;
						}
						return true;
					} else if (resource.getType() == IResource.FILE) {
						found = true;
					}
					return false;
				}
			}
			Finder finder = new Finder();
			folder.accept(finder);

			return finder.found;
		} catch (CoreException e) {
			// A failure while reading or walking the folder is logged and the package is rejected.
			LogUtil.log(e);
		}
		return false;
	}

	/**
	 * 実行するパッケージ断片を選択します。
	 * このメソッドでは、ファイルの有無は判定しません。
	 * @param window ウィンドウ
	 * @param shell シェル
	 * @param project プロジェクト
	 * @return 選択されたパッケージ断片
	 */
	private IPackageFragment[] selectPackage0(
			IWorkbenchWindow window,
			Shell shell,
			IProject project) {

		IJavaProject java = JavaCore.create(project);
		//PackageSelectionDialogの生成
		SelectionDialog dialog;
		try {
			IJavaSearchScope scope = getScope(java);
			// The flags ask for single selection and removal of duplicate packages, with an empty
			// initial filter.
			dialog = JavaUI.createPackageDialog(shell, window, scope, false, true, "");
			dialog.setTitle(Messages.SubmitProgramHandler_TITLE_SELECT_PACKAGE);
			dialog.setMessage(Messages.SubmitProgramHandler_MESSAGE_SELECT_PACKAGE);
			dialog.setBlockOnOpen(true);
		} catch (JavaModelException e) {
			LogUtil.log(e);
			return null;
		}

		//PackageSelectionDialogを表示して、選択結果を取得する
		int result = dialog.open();
		//キャンセルが押された場合はNULLを返す
		if (result == Window.CANCEL) {
			// Only CANCEL is checked here; other return codes go on to read the result.
			return null;
		}

		Object[] results = dialog.getResult();
		if (results.length == 0) {
			// An empty selection is treated like a cancel.
			return null;
		}

		//上記で取得した選択状態を返す
		return toPackageFragments(results);
	}

	/**
	 * 実行するパッケージを選択する検索範囲を返します。
	 * @param javaProject Javaプロジェクト
	 * @return 検索範囲
	 * @throws JavaModelException
	 */
	private IJavaSearchScope getScope(IJavaProject javaProject) throws JavaModelException {
		assert javaProject != null;
		//Javaライブラリパッケージ以外の検索対象を返す
		IPackageFragmentRoot[] roots = javaProject.getPackageFragmentRoots();
		List<IPackageFragmentRoot> targets = new ArrayList<IPackageFragmentRoot>();
		for (int i = 0; i < roots.length; i++) {
			IPackageFragmentRoot root = roots[i];
			//Librariesの場合は、無視
			if (root.getKind() == IPackageFragmentRoot.K_BINARY) {
				continue;
			}
			targets.add(root);
		}
		IPackageFragmentRoot[] results = targets.toArray(new IPackageFragmentRoot[targets.size()]);
		return SearchEngine.createJavaSearchScope(results);
	}

	/**
	 * 選択結果をパッケージ断片に変換して返します。
	 * @param results 選択結果
	 * @return パッケージ断片
	 */
	private IPackageFragment[] toPackageFragments(Object[] results) {
		assert results != null;
		//Resultsを新規IPackageFragment型配列へコピー
		IPackageFragment[] fragments = new IPackageFragment[results.length];
		// Each selected element must be an IPackageFragment; otherwise arraycopy throws
		// ArrayStoreException.
		System.arraycopy(results, 0, fragments, 0, results.length);
		return fragments;
	}

	/**
	 * 実行するパッケージの確認をします。
	 * @param shell シェル
	 * @param selected 実行するパッケージ
	 * @return OKの場合に<code>true</code>
	 */
	private boolean confirm(Shell shell, IPackageFragment[] selected) {
		assert selected != null;
		//実行するパッケージの確認画面を表示し、選択結果を取得
		ConfirmSubmitDialog dialog = new ConfirmSubmitDialog(
				shell,
				Messages.SubmitProgramHandler_TITLE_CONFIRM_PACKAGE,
				Messages.SubmitProgramHandler_MESSAGE_CONFIRM_PACKAGE,
				selected);
		//決定以外が押された場合は否定を返す
		int result = dialog.open();
		// Only OK confirms; any other way of closing the dialog returns false and cancels the
		// submission.
		if (result == ConfirmSubmitDialog.OK) {
			return true;
		}
		return false;
	}

}
