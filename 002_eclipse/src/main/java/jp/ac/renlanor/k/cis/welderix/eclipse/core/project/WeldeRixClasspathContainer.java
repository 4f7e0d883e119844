/*
 * Adds, detects and removes a container entry at PATH in a Java project's raw classpath, and also
 * acts as that container by turning each loaded WeldeRix library into a library entry. The static
 * methods existsIn, add and remove all rely on index to find the container entry. add and remove
 * read the stored raw classpath, build a new array with the entry appended or cut out, and write
 * it back under a two-unit progress task. An instance loads the libraries in its constructor and
 * derives its description from the first library's version.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.core.project;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.Activator;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.LogUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Classpath container at PATH that supplies one library entry per WeldeRix library. Its entries and
 * description are fixed when it is constructed.
 */
public class WeldeRixClasspathContainer implements IClasspathContainer {

	public static final String NAME = "WeldeRix";

	/**
	 * PATH's first segment is FIRST_SEGMENT, which is the only first segment the initializer
	 * accepts, followed by NAME.
	 */
	public static final IPath PATH = Path.fromPortableString(WeldeRixClasspathContainerInitializer.FIRST_SEGMENT)
			.append(NAME);
	
	private static final String DISPLAY_NAME = Messages.WeldeRixClasspathContainer_DISPLAY_NAME;

	/**
	 * Checks the in-memory raw classpath with getRawClasspath, unlike add and remove, which read
	 * the stored .classpath file.
	 */
	public static boolean existsIn(final IJavaProject project) throws JavaModelException {
		if (project == null) {
			throw new IllegalArgumentException("project is null");
		}
		final IClasspathEntry[] classpath = project.getRawClasspath();
		if (index(classpath) >= 0) {
			return true;
		}
		return false;
	}

	public static void add(final IProgressMonitor monitor, final IJavaProject project) throws JavaModelException {
		if (monitor == null) {
			throw new IllegalArgumentException("monitor is null");
		}
		if (project == null) {
			throw new IllegalArgumentException("project is null");
		}
		// Two units: one once the new array is built, one handed to setRawClasspath through a
		// SubProgressMonitor. The finally block calls done even on the early return or a
		// JavaModelException.
		monitor.beginTask(Messages.WeldeRixClasspathContainer_TASK_ADD_ENTRY, 2);
		try {
			LogUtil.debug("adding a classpath {0} to {1}", DISPLAY_NAME, project.getProject().getName());
			final IClasspathEntry[] classpath = project.readRawClasspath();
			// A project that already has the entry is left unchanged, so repeated calls add
			// nothing.
			if (index(classpath) >= 0) {
				LogUtil.debug("classpath {0} already added to {1}", DISPLAY_NAME, project.getProject().getName());
				return;
			}
			final IClasspathEntry[] newClasspath = new IClasspathEntry[classpath.length + 1];
			System.arraycopy(classpath, 0, newClasspath, 0, classpath.length);
			// The container entry always goes at the end, after every existing entry.
			newClasspath[classpath.length] = JavaCore.newContainerEntry(PATH);
			monitor.worked(1);
			project.setRawClasspath(newClasspath, new SubProgressMonitor(monitor, 1));
			LogUtil.debug("added classpath {0} to {1}", DISPLAY_NAME, project.getProject().getName());
		} finally {
			monitor.done();
		}
	}

	public static void remove(final IProgressMonitor monitor, final IJavaProject project) throws JavaModelException {
		if (monitor == null) {
			throw new IllegalArgumentException("monitor is null");
		}
		if (project == null) {
			throw new IllegalArgumentException("project is null");
		}
		monitor.beginTask(Messages.WeldeRixClasspathContainer_TASK_REMOVE_ENTRY, 2);
		try {
			LogUtil.debug("removing a classpath {0} from {1}", DISPLAY_NAME, project.getProject().getName());
			final IClasspathEntry[] classpath = project.readRawClasspath();
			final int index = index(classpath);
			if (index < 0) {
				LogUtil.debug("classpath {0} already removed from {1}", DISPLAY_NAME, project.getProject().getName());
				return;
			}
			// Example: for [A, W, B] with W at index 1, the first copy takes A, and the second
			// copies length 3 - 1 - 1 = 1 entry (B) into slot 1, giving [A, B]. The guards skip
			// the copy that would be empty when W is first or last.
			final IClasspathEntry[] newClasspath = new IClasspathEntry[classpath.length - 1];
			if (index != 0) {
				System.arraycopy(classpath, 0, newClasspath, 0, index);
			}
			if (index != classpath.length - 1) {
				System.arraycopy(classpath, index + 1, newClasspath, index, classpath.length - 1 - index);
			}
			monitor.worked(1);
			project.setRawClasspath(newClasspath, new SubProgressMonitor(monitor, 1));
			LogUtil.debug("removed classpath {0} from {1}", DISPLAY_NAME, project.getProject().getName());
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns the position of the first container entry whose path equals PATH, or -1. With
	 * duplicates, remove takes out only that first one per call.
	 */
	private static int index(final IClasspathEntry[] classpath) {
		assert classpath != null;
		for (int i = 0; i < classpath.length; i++) {
			final IClasspathEntry entry = classpath[i];
			// A library or project entry with the same path does not count; the kind must be a
			// container.
			if (entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER && entry.getPath().equals(PATH)) {
				return i;
			}
		}
		return -1;
	}

	private String displayName;

	private List<IClasspathEntry> classpathEntries;

	/**
	 * Throws CoreException when the libraries cannot be loaded, so no half-built container exists.
	 */
	public WeldeRixClasspathContainer() throws CoreException {
		final List<WeldeRixLibrary> libraries = getLibraries();
		final List<IClasspathEntry> entries = toClasspathEntries(libraries);
		this.classpathEntries = Collections.unmodifiableList(entries);
		this.displayName = buildDisplayName(libraries);
	}

	public int getKind() {
		// Reported as an application container.
		return IClasspathContainer.K_APPLICATION;
	}

	public IPath getPath() {
		return PATH;
	}

	public String getDescription() {
		return this.displayName;
	}

	/**
	 * Returns a fresh array on each call, so callers cannot change the stored list.
	 */
	public IClasspathEntry[] getClasspathEntries() {
		return this.classpathEntries.toArray(new IClasspathEntry[this.classpathEntries.size()]);
	}

	/**
	 * Wraps an IOException into a CoreException with an ERROR status under Activator.ID, keeping
	 * the cause.
	 */
	private List<WeldeRixLibrary> getLibraries() throws CoreException {
		try {
			return WeldeRixLibrary.getLibraries();
		} catch (final IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.ID,
					Messages.WeldeRixClasspathContainer_ERROR_CANNOT_LOAD, e));
		}
	}

	private List<IClasspathEntry> toClasspathEntries(final List<WeldeRixLibrary> libraries) {
		assert libraries !=null;
		final List<IClasspathEntry> results = new ArrayList<IClasspathEntry>();
		for (final WeldeRixLibrary library : libraries) {
			results.add(toClasspathEntry(library));
		}
		return results;
	}

	private IClasspathEntry toClasspathEntry(final WeldeRixLibrary library) {
		assert library != null;
		// No source root path is given, and the entry is not exported to dependent projects.
		return JavaCore.newLibraryEntry(library.getLibraryPath(), library.getSourcePath(), null, false);
	}

	/**
	 * Example: if the first library's version is "1.0", the result is DISPLAY_NAME followed by "
	 * [1.0]". With no libraries or a null version, DISPLAY_NAME is used alone; other libraries'
	 * versions are ignored.
	 */
	private String buildDisplayName(final List<WeldeRixLibrary> libraries) {
		assert libraries != null;
		if (libraries.isEmpty()) {
			return DISPLAY_NAME;
		}
		final String version = libraries.get(0).getVersion();
		if (version == null) {
			return DISPLAY_NAME;
		}
		return MessageFormat.format("{0} [{1}]", DISPLAY_NAME, version);
	}

}
