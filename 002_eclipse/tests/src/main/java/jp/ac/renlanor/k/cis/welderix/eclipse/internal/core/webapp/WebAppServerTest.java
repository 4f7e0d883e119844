/*
 * Checks the web application server in two ways. Through the start and stop commands, it fetches a
 * page served by a project class that writes a greeting with its name parameter. On a new
 * WebAppServer instance, it terminates the launch from outside and checks that the server reports
 * itself stopped. The project receives the WeldeRix container so that the class compiles against
 * the library's page controller.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import jp.ac.renlanor.k.cis.welderix.eclipse.core.project.WeldeRixClasspathContainer;
import jp.ac.renlanor.k.cis.welderix.eclipse.tests.Ui;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebAppServerTest {

    /**
     * The page must answer with Hello followed by the name parameter, as the class created below
     * writes.
     */
    private static final String PAGE = "http://localhost:8888/hello/Greeting?name=Eclipse";

    private static IJavaProject project;

    @BeforeClass
    public static void createProject() throws Exception {
        project = Ui.javaProject("web");
        // The container has to be on the classpath before the build, because the class imports
        // WeldeRix types.
        WeldeRixClasspathContainer.add(new NullProgressMonitor(), project);
        Ui.file(project, "src/hello/Greeting.java", "package hello;\n"
                + "import jp.ac.renlanor.k.cis.welderix.branch.WebPageConfig;\n"
                + "import jp.ac.renlanor.k.cis.welderix.branch.webapp.ServletWebPageController;\n"
                + "public class Greeting {\n  public static void main(String[] args) throws Exception {\n"
                + "    ServletWebPageController page = new ServletWebPageController();\n"
                + "    page.initialize(new WebPageConfig());\n"
                + "    page.writeText(\"Hello \" + page.getInput(\"name\"));\n  }\n}\n");
    }

    /**
     * Returns the response body or, on failure, the exception text, so an unreachable server shows
     * up as text containing ConnectException instead of an exception.
     */
    private static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return e.toString();
        }
    }

    @Test
    public void startServesTheProjectAndStopEndsIt() throws Exception {
        assertEquals(Collections.emptyList(), Ui.build(project));
        // debugMode is passed to the start command as a parameter.
        Ui.command("startWebAppServer", project.getProject(), "debugMode", "false");
        // The server comes up after the command returns, so the page is polled until it answers
        // with the greeting.
        Ui.waitFor(PAGE, () -> get(PAGE).contains("Hello Eclipse"));
        assertTrue(Ui.enabled("stopWebAppServer"));

        Ui.command("stopWebAppServer", project.getProject());
        // The end of the server is detected through the stop command becoming disabled.
        Ui.waitFor("the server to stop", () -> !Ui.enabled("stopWebAppServer"));
        assertFalse(WebAppServer.getInstance().isStarted());
        // With nothing listening any more, the connection is refused.
        assertTrue(get(PAGE), get(PAGE).contains("ConnectException"));
    }

    @Test
    public void notStartedOnceItsLaunchHasEnded() throws Exception {
        // A new instance, apart from the shared one that the commands reach through getInstance.
        WebAppServer server = new WebAppServer();
        server.start(new NullProgressMonitor(), project.getProject(), null, false);
        assertTrue(server.isStarted());
        // Terminating every registered launch from outside, without calling stop, must be enough
        // for isStarted to turn false.
        for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
            launch.terminate();
        }
        Ui.waitFor("the launch to end", () -> !server.isStarted());
        // Calling stop after the launch has already ended must still leave the server reported as
        // stopped.
        server.stop(new NullProgressMonitor());
        assertFalse(server.isStarted());
    }
}
