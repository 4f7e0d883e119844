/*
 * Checks that adding the WeldeRix classpath container appends exactly one entry after the existing
 * raw entries, even when add is called twice. It also checks that removing the container restores
 * the original entries in their order, even when remove is called twice and the container sits
 * between other entries.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.core.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jp.ac.renlanor.k.cis.welderix.eclipse.tests.Ui;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.Test;

public class WeldeRixClasspathContainerTest {

    @Test
    public void addAndRemoveKeepTheOtherEntries() throws Exception {
        IJavaProject project = Ui.javaProject("entries");
        IClasspathEntry[] before = project.getRawClasspath();
        WeldeRixClasspathContainer.add(new NullProgressMonitor(), project);
        // A second add must not create a duplicate, because the count check below expects
        // before.length + 1 entries.
        WeldeRixClasspathContainer.add(new NullProgressMonitor(), project);
        IClasspathEntry[] added = project.getRawClasspath();
        assertEquals(Arrays.asList(before), Arrays.asList(added).subList(0, before.length));
        assertEquals(before.length + 1, added.length);
        assertEquals(WeldeRixClasspathContainer.PATH, added[before.length].getPath());
        assertTrue(WeldeRixClasspathContainer.existsIn(project));

        // taken from the middle, the entries around it keep their order
        project.setRawClasspath(new IClasspathEntry[] { before[0], added[before.length], before[1] }, null);
        WeldeRixClasspathContainer.remove(new NullProgressMonitor(), project);
        // Removing again when the container is already gone must leave the classpath unchanged.
        WeldeRixClasspathContainer.remove(new NullProgressMonitor(), project);
        assertEquals(Arrays.asList(before), Arrays.asList(project.getRawClasspath()));
        assertFalse(WeldeRixClasspathContainer.existsIn(project));
    }
}
