package jp.ac.renlanor.k.cis.welderix.eclipse.core.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import jp.ac.renlanor.k.cis.welderix.eclipse.tests.Ui;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

public class WeldeRixClasspathContainerTest {

    @Test
    public void programUsingCanvasCompilesWithTheContainer() throws Exception {
        IJavaProject project = Ui.javaProject("canvas");
        Ui.file(project, "src/ex01/Draw.java", "package ex01;\nimport welderix.Canvas;\n"
                + "public class Draw {\n  public static void main(String[] args) {\n"
                + "    Canvas.show(200, 100);\n    Canvas.drawLine(0, 0, 100, 50);\n  }\n}\n");
        assertFalse(Ui.build(project).isEmpty());

        WeldeRixClasspathContainer.add(new NullProgressMonitor(), project);
        assertEquals(Collections.emptyList(), Ui.build(project));
        assertEquals("WeldeRix [1.0.0]",
                JavaCore.getClasspathContainer(WeldeRixClasspathContainer.PATH, project).getDescription());

        WeldeRixClasspathContainer.remove(new NullProgressMonitor(), project);
        assertFalse(Ui.build(project).isEmpty());
    }

    @Test
    public void addAndRemoveKeepTheOtherEntries() throws Exception {
        IJavaProject project = Ui.javaProject("entries");
        IClasspathEntry[] before = project.getRawClasspath();
        WeldeRixClasspathContainer.add(new NullProgressMonitor(), project);
        WeldeRixClasspathContainer.add(new NullProgressMonitor(), project);
        IClasspathEntry[] added = project.getRawClasspath();
        assertEquals(Arrays.asList(before), Arrays.asList(added).subList(0, before.length));
        assertEquals(before.length + 1, added.length);
        assertEquals(WeldeRixClasspathContainer.PATH, added[before.length].getPath());
        assertTrue(WeldeRixClasspathContainer.existsIn(project));

        // taken from the middle, the entries around it keep their order
        project.setRawClasspath(new IClasspathEntry[] { before[0], added[before.length], before[1] }, null);
        WeldeRixClasspathContainer.remove(new NullProgressMonitor(), project);
        WeldeRixClasspathContainer.remove(new NullProgressMonitor(), project);
        assertEquals(Arrays.asList(before), Arrays.asList(project.getRawClasspath()));
        assertFalse(WeldeRixClasspathContainer.existsIn(project));
    }
}
