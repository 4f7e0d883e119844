/*
 * Asks the user for a checklist location and starts a background verification of the selected Java
 * project against it. execute() needs a target project that can be wrapped as a Java project, then
 * a dialog answer, then every editor saved; if any step fails, it stops before a job is created.
 * toUrl() serves both the dialog validator and the final conversion, so any accepted text converts
 * the same way. The last entry is kept in the plug-in's dialog settings and filled in the next
 * time the dialog opens.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.Activator;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect.VerifyProjectJob;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class VerifyProjectHandler extends AbstractHandler {
	/**
	 * A null return means valid, so the dialog's OK button stays disabled until toUrl() accepts
	 * the text.
	 */
	private enum UrlOrSystemPathValidator implements IInputValidator {
		INSTANCE;
		@Override
		public String isValid(String newText) {
			if (toUrl(newText) != null) {
				return null;
			}
			return "チェックリストのURLまたはファイルへのパスを入力してください";
		}
	}
	private static final String ID_INPUT_DIALOG= VerifyProjectHandler.class.getName() + ".input";
	private static final String KEY_LOCATION= "location";
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IProject project= ProjectHandlerUtil.getTargetProject(event);
		if (project == null) {
			return null; // TODO: feed back to users
		}
		IJavaProject javaProject= JavaCore.create(project);
		if (javaProject == null) {
			return null; // TODO: feed back to users
		}
		Shell shell= HandlerUtil.getActiveShellChecked(event);
		URL location= selectResource(shell);
		if (location == null) {
			return null;
		}
		IWorkbench workbench= PlatformUI.getWorkbench();
		// Passing true prompts the user to save; false means the user cancelled, so no job is
		// scheduled.
		if (!workbench.saveAllEditors(true)) {
			return Status.CANCEL_STATUS;
		}
		VerifyProjectJob job= new VerifyProjectJob(javaProject, location);
		// Marks the job as user-initiated, so Eclipse shows its progress to the user.
		job.setUser(true);
		job.schedule();
		return null;
	}
	private URL selectResource(Shell shell) {
		assert shell != null;
		IDialogSettings settings= Activator.getDialogSettings(ID_INPUT_DIALOG);
		String lastLocation= settings.get(KEY_LOCATION);
		InputDialog dialog= new InputDialog(
				shell,
				"プログラム一覧の確認",
				"ダウンロードするチェックリストの位置:",
				lastLocation,
				UrlOrSystemPathValidator.INSTANCE) {
			@Override
			protected boolean isResizable() { return true; }
		};
		if (dialog.open() != InputDialog.OK) {
			return null;
		}
		String result= dialog.getValue();
		// The raw text is stored, not the URL, so the next dialog shows exactly what was typed.
		settings.put(KEY_LOCATION, result);
		return toUrl(result);
	}
	/**
	 * A URL is tried first; text with no protocol, such as "/home/u/list.txt", throws and is
	 * treated as a path, giving a file: URL only if it is an existing regular file.
	 */
	static URL toUrl(String path) {
		try {
			return new URL(path);
		} catch (MalformedURLException e) { // may be path
			File file= new File(path);
			if (!file.exists() || !file.isFile()) {
				return null;
			}
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e1) {
				return null;
			}
		}
	}
}
