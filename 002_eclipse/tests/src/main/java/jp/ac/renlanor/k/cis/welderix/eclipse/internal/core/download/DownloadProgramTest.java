/*
 * Runs the download command from end to end. A loopback HTTP server and temporary files supply the
 * sources; the test types an entry into the input dialog and checks that the file is saved under
 * src in the folder of its package and opens in an editor. The error cases compare the text of the
 * error dialog with the formatted job messages, and an unusable entry must leave OK disabled. Both
 * tests share the server, the project and the base URL, which are created once.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;

import jp.ac.renlanor.k.cis.welderix.eclipse.tests.Ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The download command, through DownloadProgramHandler and DownloadProgramJob. */
public class DownloadProgramTest {

    private static IJavaProject project;

    private static HttpServer server;

    /**
     * Root URL of the server, built from the port it bound to and ending in a slash so that file
     * names can be appended.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        project = Ui.javaProject("download");
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "package ex02;\npublic class Bye {}\n".getBytes(StandardCharsets.UTF_8);
            // Only /Bye.java is served; every other path gets 404 with no body (length -1), which
            // the Missing.java case relies on.
            boolean found = exchange.getRequestURI().getPath().equals("/Bye.java");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static String sourceFile(String name, String content) throws Exception {
        // The name argument becomes the suffix, so a .txt temporary file can still be saved as
        // Hello.java, since the saved name comes from the content.
        File file = File.createTempFile("welderix", name);
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static Shell download(String entry) {
        // Runs the download command on the project, types the entry into its input dialog and
        // returns the dialog still open, so that the caller decides between OK and Cancel.
        Ui.command("download", project.getProject());
        Shell dialog = Ui.shell(
                jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers.Messages.DownloadProgramHandler_TITLE_INPUT_SOURCE);
        Ui.type(dialog, entry);
        return dialog;
    }

    private static void downloadAndOpen(String entry, String path) {
        Ui.press(download(entry), Ui.OK);
        IFile file = project.getProject().getFile(path);
        // The file is written some time after OK is pressed, so the test waits until the active
        // editor shows the file's name and only then checks that the file exists.
        Ui.waitFor(path, () -> Ui.sync(() -> {
            IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
            return editor != null && file.getName().equals(editor.getTitle());
        }));
        assertEquals(true, file.exists());
    }

    private static void expectError(String entry, String message) {
        Ui.press(download(entry), Ui.OK);
        // This unqualified Messages is the download package's class, which holds the job titles;
        // the input dialog's title comes from the handlers' Messages.
        Shell error = Ui.shell(Messages.DownloadProgramJob_TITLE_ERROR);
        String shown = Ui.message(error);
        Ui.press(error, Ui.OK);
        assertEquals(true, shown.contains(message));
    }

    @Test
    public void downloadsFileAndUrlIntoTheSourceFolderAndOpensThem() throws Exception {
        downloadAndOpen(sourceFile(".txt", "package ex01;\n\npublic class Hello {\n}\n"), "src/ex01/Hello.java");
        downloadAndOpen(base + "Bye.java", "src/ex02/Bye.java");
    }

    @Test
    public void errorsAreShownAndABadEntryKeepsOkDisabled() throws Exception {
        Ui.file(project, "src/ex03/Twice.java", "package ex03;\npublic class Twice {}\n");
        String notJava = sourceFile(".txt", "Hello, world!\n");
        // The expected message contains the file URL built from the entry's path in the same way.
        expectError(notJava, MessageFormat.format(Messages.DownloadProgramJob_ERROR_NOT_JAVA,
                new File(notJava).toURI().toURL().toExternalForm()));
        // This has the same class and package as the file created at the start of the test, so the
        // download is refused as a duplicate of ex03.Twice.
        expectError(sourceFile(".java", "package ex03;\npublic class Twice {}\n"),
                MessageFormat.format(Messages.DownloadProgramJob_ERROR_DUPLICATE, "Twice", "ex03"));
        // For a local file that does not exist, only its path is expected in the message.
        expectError("file:/no/such/Missing.java", "/no/such/Missing.java");
        // The server answers 404 for this path.
        expectError(base + "Missing.java",
                MessageFormat.format(Messages.DownloadProgramJob_ERROR_NOT_FOUND, base + "Missing.java"));

        Shell dialog = download("no such file");
        // The entry is rejected already in the dialog, so OK stays disabled and the dialog has to
        // be left with Cancel.
        assertFalse(Ui.buttonEnabled(dialog, Ui.OK));
        Ui.press(dialog, "Cancel");
    }
}
