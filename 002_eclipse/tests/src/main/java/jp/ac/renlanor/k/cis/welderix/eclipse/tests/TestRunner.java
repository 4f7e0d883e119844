/*
 * Runs as an IStartup hook. earlyStartup asks testClasses for the class names found in the test
 * bundle and runs them all through one JUnitCore, then builds the report and writes it to the
 * console and the result file. Last, it posts the workbench close to the display thread. Without
 * the system property the hook returns at once and the workbench starts as usual.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.tests;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * When the system property welderix.test.result names a file, runs every class named *Test in this
 * fragment with JUnit on this (non-UI) thread, writes the failures and "N passed, N failed" to that
 * file and closes the workbench. A new test class needs nothing more than its name.
 */
public class TestRunner implements IStartup {

    public void earlyStartup() {
        String file = System.getProperty("welderix.test.result");
        if (file == null) {
            return;
        }
        StringBuilder report = new StringBuilder();
        try {
            JUnitCore core = new JUnitCore();
            // The name of each test is printed when it starts, so the console shows which test was
            // running if the run stops partway.
            core.addListener(new RunListener() {
                @Override
                public void testStarted(Description description) {
                    System.out.println("TEST " + description.getDisplayName());
                }
            });
            Result result = core.run(testClasses());
            for (Failure failure : result.getFailures()) {
                report.append("FAILED ").append(failure.getTestHeader()).append('\n')
                        .append(failure.getTrace()).append('\n');
            }
            // The passed count is runs minus failures; for example, 5 runs with 2 failures give "3
            // passed, 2 failed".
            report.append(result.getRunCount() - result.getFailureCount()).append(" passed, ")
                    .append(result.getFailureCount()).append(" failed\n");
        } catch (Throwable e) {
            report.append("the tests could not run: ").append(e).append('\n');
        }
        System.out.print(report);
        try {
            Files.write(Paths.get(file), report.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // earlyStartup is not on the UI thread, so the close is handed to the display with
        // asyncExec and runs after this method has returned.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
    }

    /**
     * Searches the bundle from its root, at any depth, for entries that match *Test.class. A path
     * such as "/a/b/CTest.class" loses its leading slash and ".class" suffix, and its slashes
     * become dots, giving "a.b.CTest". findEntries may return null, which the loop treats as no
     * classes. The names are sorted so the run order does not change between runs.
     */
    private static Class<?>[] testClasses() throws ClassNotFoundException {
        List<String> names = new ArrayList<>();
        Enumeration<URL> entries = Platform.getBundle("welderix-eclipse.tests").findEntries("/", "*Test.class", true);
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            names.add(path.substring(1, path.length() - ".class".length()).replace('/', '.'));
        }
        Collections.sort(names);
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            // Loads each class with initialization, so its static initializers run here; a failure
            // ends up in the catch in earlyStartup.
            classes.add(Class.forName(name, true, TestRunner.class.getClassLoader()));
        }
        return classes.toArray(new Class<?>[0]);
    }
}
