/*
 * Checks how SourceProgramAnalyzer reads a source stream. The same text must come back from both
 * UTF-8 and MS932 bytes, the package and the destination path must follow from the declarations,
 * and plain text must not be taken as Java.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import jp.ac.renlanor.k.cis.welderix.eclipse.tests.Ui;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SourceProgramAnalyzerTest {

    private static IJavaProject project;

    @BeforeClass
    public static void createProject() throws Exception {
        project = Ui.javaProject("analyzer");
    }

    private static SourceProgramInfo analyze(byte[] content) throws Exception {
        return SourceProgramAnalyzer.analyze(new NullProgressMonitor(), project, new ByteArrayInputStream(content));
    }

    @Test
    public void decodesUtf8AndMs932() throws Exception {
        String source = "package ex01;\npublic class Hello {\n  String s = \"こんにちは\";\n}\n";
        assertEquals(source, analyze(source.getBytes("UTF-8")).getDocument());
        // The same text encoded as MS932 must decode back unchanged, so decoding cannot be limited
        // to UTF-8.
        assertEquals(source, analyze(source.getBytes("MS932")).getDocument());
    }

    @Test
    public void findsPackageAndMainClass() throws Exception {
        SourceProgramInfo info = analyze("package a.b;\nclass First {}\npublic class Second {}\n".getBytes());
        assertEquals("a.b", info.getPackageName());
        // The public class names the file instead of the first class, and the dots of the package
        // become folders: package a.b with Second gives a/b/Second.java.
        assertEquals("a/b/Second.java", info.getResourcePath().toPortableString());

        info = analyze("class First {}\nclass Second {}\n".getBytes());
        // Without a package declaration the package name is empty, and with no public class the
        // first class names the file.
        assertEquals("", info.getPackageName());
        assertEquals("First.java", info.getResourcePath().toPortableString());

        assertFalse(analyze("Hello, world!\n".getBytes()).isJavaLike());
    }
}
