/*
 * Supplies JDT with the WeldeRix container when a project's classpath refers to it: initialize
 * creates a new WeldeRixClasspathContainer and binds it to that one project.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.core.project;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.Activator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class WeldeRixClasspathContainerInitializer extends ClasspathContainerInitializer {

	public static final String FIRST_SEGMENT = Activator.EXTENSION_PREFIX + "." + "requiredLibraries";

	@Override
	public void initialize(final IPath containerPath, final IJavaProject project) throws CoreException {
		// Only the first segment is checked. Any other first segment leaves the path unbound, and
		// the binding is always made at PATH. A CoreException from loading the libraries
		// propagates to the caller.
		if (!containerPath.segment(0).equals(FIRST_SEGMENT)) {
			return;
		}
		JavaCore.setClasspathContainer(WeldeRixClasspathContainer.PATH, new IJavaProject[] { project },
				new IClasspathContainer[] { new WeldeRixClasspathContainer() }, new NullProgressMonitor());
	}
}
