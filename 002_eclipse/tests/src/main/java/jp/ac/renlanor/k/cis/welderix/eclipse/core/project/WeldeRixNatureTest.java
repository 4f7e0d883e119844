/*
 * Checks that setting the WeldeRix nature through the project description lets a class that uses
 * welderix.Canvas compile, and that the container then reports its name with a version. Taking the
 * nature off again must remove the container from the raw classpath, after which the class no
 * longer compiles.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.core.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import jp.ac.renlanor.k.cis.welderix.eclipse.tests.Ui;

import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

public class WeldeRixNatureTest {

    @Test
    public void addingTheNatureMakesCanvasCompileAndRemovingItTakesTheLibraryOff() throws Exception {
        IJavaProject project = Ui.javaProject("nature");
        Ui.file(project, "src/ex01/Draw.java", "package ex01;\nimport welderix.Canvas;\n"
                + "public class Draw {\n  public static void main(String[] args) {\n"
                + "    Canvas.show(200, 100);\n    Canvas.drawLine(0, 0, 100, 50);\n  }\n}\n");
        // Before the nature is set, the project has no WeldeRix container, so a non-empty result
        // is expected here.
        assertFalse(Ui.build(project).isEmpty());

        // as Project > Properties > Project Natures does
        IProjectDescription description = project.getProject().getDescription();
        // setNatureIds replaces the whole list, so the Java nature is listed again next to the
        // WeldeRix nature ID.
        description.setNatureIds(new String[] { JavaCore.NATURE_ID, "jp.ac.renlanor.k.cis.welderix.eclipse.nature" });
        project.getProject().setDescription(description, null);
        assertEquals(Collections.emptyList(), Ui.build(project));
        // The expected description gives the library name followed by its version in brackets.
        assertEquals("WeldeRix [1.0.0]",
                JavaCore.getClasspathContainer(WeldeRixClasspathContainer.PATH, project).getDescription());

        // Keeping only the Java nature must also take the container off the raw classpath, which
        // the last assertion checks.
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.getProject().setDescription(description, null);
        assertFalse(Ui.build(project).isEmpty());
        assertFalse(WeldeRixClasspathContainer.existsIn(project));
    }
}
