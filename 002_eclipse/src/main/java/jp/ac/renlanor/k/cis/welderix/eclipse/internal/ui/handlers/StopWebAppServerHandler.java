/*
 * Stops the web application server on a workspace job and keeps the command enabled only while the
 * server is running. It registers itself as a state listener of the WebAppServer singleton on
 * construction and removes itself on dispose, re-reading isStarted on every change.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.webapp.WebAppServer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IStateListener;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Webアプリケーションサーバーを停止するハンドラです。
 */
public class StopWebAppServerHandler extends AbstractHandler implements
	IStateListener {

	/**
	 * コンストラクタです。
	 */
	public StopWebAppServerHandler() {
		WebAppServer.getInstance().addStateListener(this);
		// Sets the initial enabled state, since a listener only hears about changes made after it
		// is registered.
		setBaseEnabled(WebAppServer.getInstance().isStarted());
	}

	/**{@inheritDoc}*/
	@Override
	public void dispose() {
		WebAppServer.getInstance().removeStateListener(this);
	}

	/**{@inheritDoc}*/
	public void handleStateChange(State state, Object oldValue) {
		// Both arguments are ignored; the enabled state is always read again from the server
		// itself.
		setBaseEnabled(WebAppServer.getInstance().isStarted());
	}

	/**{@inheritDoc}*/
	public Object execute(ExecutionEvent event) throws ExecutionException {
		WorkspaceJob job = new WorkspaceJob("Webアプリケーションサーバーを停止しています") { //$NON-NLS-1$

				@Override
				public IStatus runInWorkspace(IProgressMonitor monitor)
						throws CoreException {
					WebAppServer.getInstance().stop(monitor);
					return Status.OK_STATUS;
				}
			};
			job.schedule();

		return null;
	}

}
