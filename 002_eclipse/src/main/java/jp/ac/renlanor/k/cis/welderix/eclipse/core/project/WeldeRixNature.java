/*
 * Project nature that is handed its project through setProject. configure adds the WeldeRix
 * classpath container to the project's Java view, and deconfigure removes it. Both delegate to
 * WeldeRixClasspathContainer under a one-unit progress monitor that reports nowhere.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.core.project;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.LogUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.JavaCore;

/**
 * WeldeRix のネーチャーです。追加されるとビルドパスに WeldeRix のクラスパスコンテナを加え、削除されると取り除きます。
 */
public class WeldeRixNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
		LogUtil.debug("configuring the nature of {0}", this.project.getName());
		// NullProgressMonitor shows nothing. It exists only so a one-unit sub-monitor can be
		// passed to the container code.
		final IProgressMonitor monitor = new NullProgressMonitor();
		monitor.beginTask(Messages.WeldeRixNature_TASK_ADD_NATURE, 1);
		try {
			// JavaCore.create gives the Java project handle for this project. setProject must come
			// first, or getName above throws NullPointerException.
			WeldeRixClasspathContainer.add(new SubProgressMonitor(monitor, 1), JavaCore.create(this.project));
		} finally {
			monitor.done();
		}
	}

	public void deconfigure() throws CoreException {
		LogUtil.debug("deconfiguring the nature of {0}", this.project.getName());
		final IProgressMonitor monitor = new NullProgressMonitor();
		monitor.beginTask(Messages.WeldeRixNature_TASK_REMOVE_NATURE, 1);
		try {
			// Uses the same project handle as configure, so the container is removed from the same
			// Java project it was added to.
			WeldeRixClasspathContainer.remove(new SubProgressMonitor(monitor, 1), JavaCore.create(this.project));
		} finally {
			monitor.done();
		}
	}

	public IProject getProject() {
		return this.project;
	}

	public void setProject(final IProject project) {
		// Rejecting null here gives configure and deconfigure a project to work on once setProject
		// has succeeded.
		if (project == null) {
			throw new IllegalArgumentException("project is null");
		}
		this.project = project;
	}
}
