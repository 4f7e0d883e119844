/*
 * Starts the web application server for the selected project on a workspace job, so the handler
 * returns at once while WebAppServer.start runs with the job's progress monitor. The project and
 * the debugMode command parameter are read before the job is created, and the job captures them.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.webapp.WebAppServer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Webアプリケーションサーバーを開始するハンドラです。
 */
public class StartWebAppServerHandler extends AbstractHandler {
	/**Warを選択するか否かを表すコマンドパラメータ*/
	private static final String PARAM_SELECT_WAR = "selectWar";
	/**デバッグ実行か否かを表すコマンドパラメータ*/
	private static final String PARAM_DEBUG_MODE = "debugMode";

	/**{@inheritDoc}*/
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IProject project = ProjectHandlerUtil.getTargetProject(event);
		if (project == null) {
			return null;
		}

		IPath warPath;
		String doSelectWarString = event.getParameter(PARAM_SELECT_WAR);
		if ("true".equals(doSelectWarString)) {
			warPath = null;
		} else {
			warPath = null;
		}

		String debugModeString = event.getParameter(PARAM_DEBUG_MODE);
		// Only the exact text true enables debug; a missing parameter gives null and therefore
		// false.
		boolean debugMode = "true".equals(debugModeString);

		WorkspaceJob job = new WorkspaceJob("Webアプリケーションサーバーを開始しています") { //$NON-NLS-1$

			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor)
					throws CoreException {
				WebAppServer.getInstance()
						.start(monitor, project, warPath, debugMode);
				return Status.OK_STATUS;
			}
		};
		// Unlike the download and submit jobs, this one is not marked as a user job.
		job.schedule();

		return null;
	}

}
