/*
 * Finds the project a command handler should act on, looking first at the current selection and
 * then at the input of the active editor, and saves all modified editors through the workbench
 * without asking.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * ハンドラが共通で使う操作です。
 */
class ProjectHandlerUtil {

	/**
	 * The class holds only static helpers, so the private constructor keeps other classes from
	 * creating it.
	 */
	private ProjectHandlerUtil() {
	}

	/**
	 * 操作の対象となるプロジェクトを返します。
	 * 選択中の要素のプロジェクト、なければアクティブなエディタのファイルのプロジェクトです。
	 * @param event イベント
	 * @return プロジェクト; 見つからない場合は{@code null}
	 */
	static IProject getTargetProject(ExecutionEvent event) {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			// Only the first element of a multi-selection counts; if it cannot be adapted to a
			// resource, the search goes on to the active editor.
			IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
			if (resource != null) {
				return resource.getProject();
			}
		}
		// Reached when the selection is not structured, for example a text selection inside an
		// editor, or when its first element is not a resource.
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor != null) {
			IResource resource = Adapters.adapt(editor.getEditorInput(), IResource.class);
			if (resource != null) {
				return resource.getProject();
			}
		}
		// Callers must handle null, which means that neither the selection nor the editor gave a
		// resource.
		return null;
	}

	/**
	 * 変更されたエディタをすべて保存します。
	 * @param window ウィンドウ
	 * @return 保存した場合、または変更されたエディタがない場合に{@code true}
	 */
	static boolean saveDirtyEditors(IWorkbenchWindow window) {
		// With false, the editors are saved without a confirmation prompt; the result is false if
		// the save is canceled or fails.
		return window.getWorkbench().saveAllEditors(false);
	}
}
