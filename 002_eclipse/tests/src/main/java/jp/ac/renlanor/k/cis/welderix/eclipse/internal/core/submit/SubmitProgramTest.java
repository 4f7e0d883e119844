/*
 * Tests package submission against a separate server process started from a built jar, and answers
 * each dialog the way a user would. setUp starts the server, sets the two system properties it
 * prints, and then creates a project with a package, a subpackage, a binary file and an empty
 * folder. A job-manager listener records every scheduled SubmitProgramJob in jobs, which the tests
 * use to wait for a result or to prove that no job was scheduled. The helpers choose, login and
 * dialog find open shells by title and fill them in.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.submit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.ac.renlanor.k.cis.welderix.eclipse.tests.Ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Submitting packages from the IDE to the stand-in submission server (stubs/submit-server, run as a
 * process on a free loopback port); the test answers the dialogs as a user would.
 */
public class SubmitProgramTest {

    /**
     * Contains escaped non-ASCII characters, so the byte comparison after submission also covers
     * the encoding.
     */
    private static final String HELLO = "package ex01;\n\n// \u3053\u3093\u306b\u3061\u306f\npublic class Hello {\n}\n";
    private static final String UTIL = "package ex01.sub;\n\npublic class Util {\n}\n";
    /**
     * Arbitrary bytes, compared byte for byte with the stored entry.
     */
    private static final byte[] DATA = { 'd', 'a', 't', 'a', (byte) 0xff, 0, '\n' };

    /**
     * These titles come from the handlers' Messages class, while the job titles used below come
     * from this package's Messages.
     */
    private static final String TITLE_SELECT = jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers.Messages.SubmitProgramHandler_TITLE_SELECT_PACKAGE;
    private static final String TITLE_CONFIRM = jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers.Messages.SubmitProgramHandler_TITLE_CONFIRM_PACKAGE;
    private static final String TITLE_EMPTY = jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers.Messages.SubmitProgramHandler_TITLE_EMPTY_PACKAGE;

    private static Process server;
    /**
     * The server writes each accepted submission here as a .zip file named by its ID.
     */
    private static File store;
    private static IJavaProject project;
    /**
     * The listener adds to this list and the test code reads it, possibly on different threads, so
     * a copy-on-write list is used.
     */
    private static final List<Job> jobs = new CopyOnWriteArrayList<>();
    private static final IJobChangeListener LISTENER = new JobChangeAdapter() {
        @Override
        public void scheduled(IJobChangeEvent event) {
            // Only submission jobs are recorded, so that other platform jobs do not change the
            // counts.
            if (event.getJob() instanceof SubmitProgramJob) {
                jobs.add(event.getJob());
            }
        }
    };

    @BeforeClass
    public static void setUp() throws Exception {
        Path dir = Files.createTempDirectory("submit-server");
        Path accounts = Files.writeString(dir.resolve("accounts.properties"), "s1234=secret\n");
        store = dir.resolve("store").toFile();
        // Runs the jar on the current JVM with the arguments 0, the accounts file and the store
        // directory; stderr is merged so that one reader sees all of the output.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                serverJar().toString(), "0", accounts.toString(), store.toString()).redirectErrorStream(true).start();
        // the server prints -Dwelderix.submit.checkUrl=… and -Dwelderix.submit.submitUrl=…
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Reads lines until two -D lines have been seen. Each is split at its first '=' into a
        // name and a value, so -Da=b sets a to b; other lines are skipped, and end of output fails
        // the setup.
        for (int set = 0; set < 2;) {
            String line = out.readLine();
            assertTrue("the submission server did not start", line != null);
            if (line.startsWith("-D")) {
                System.setProperty(line.substring(2, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                set++;
            }
        }
        project = Ui.javaProject("submit");
        Ui.file(project, "src/ex01/Hello.java", HELLO);
        Ui.file(project, "src/ex01/sub/Util.java", UTIL);
        // Created from raw bytes rather than text, so that the file content is exactly DATA.
        project.getProject().getFile("src/ex01/data.txt").create(new ByteArrayInputStream(DATA), true, null);
        // An empty package folder for the test that expects the question about an empty package.
        project.getProject().getFolder("src/ex01b").create(true, true, null);
        Job.getJobManager().addJobChangeListener(LISTENER);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Job.getJobManager().removeJobChangeListener(LISTENER);
        server.destroy();
        project.getProject().delete(true, true, null);
    }

    private static Path serverJar() {
        // Walks up from the working directory until the jar is found at the relative path, so the
        // test can run from the folder that holds stubs or from any folder below it.
        for (Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path jar = dir.resolve("stubs/submit-server/target/welderix-submit-server.jar");
            if (Files.exists(jar)) {
                return jar;
            }
        }
        throw new AssertionError("stubs/submit-server/target/welderix-submit-server.jar is not built");
    }

    @Test
    public void submitsChosenPackageWithItsSubpackages() throws Exception {
        Ui.command("submit", project.getProject());
        choose("ex01");
        // Confirms the chosen package; the credential dialog follows.
        Ui.press(dialog(TITLE_CONFIRM), Ui.OK);
        login("s1234", "secret");

        Shell info = dialog(Messages.SubmitPackageJob_TITLE_INFO);
        // Only this test stores a submission, and the other tests assert that nothing is stored or
        // scheduled, so exactly one zip is expected whatever the test order.
        String[] stored = store.list();
        assertEquals(1, stored.length);
        // The submission ID is the stored file name without .zip, so abc.zip gives abc, and the
        // completion message must contain it.
        String id = stored[0].substring(0, stored[0].length() - ".zip".length());
        String message = Ui.sync(() -> Ui.message(info));
        assertTrue(message, message.contains(MessageFormat.format(Messages.SubmitPackageJob_INFO_COMPLETED, id)));
        Ui.press(info, Ui.OK);
        // The most recently scheduled submission job is the one just run; join waits for it before
        // its result is read.
        Job job = jobs.get(jobs.size() - 1);
        job.join();
        assertEquals(IStatus.OK, job.getResult().getSeverity());

        TreeMap<String, byte[]> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(new File(store, stored[0]))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
            }
        }
        // Paths are relative to the source folder and keep the package folders, the subpackage's
        // file is included, and ex01b is not taken as part of ex01 despite the shared prefix.
        assertEquals(new HashSet<>(Arrays.asList("ex01/Hello.java", "ex01/data.txt", "ex01/sub/Util.java")), entries.keySet());
        assertArrayEquals(HELLO.getBytes(StandardCharsets.UTF_8), entries.get("ex01/Hello.java"));
        assertArrayEquals(DATA, entries.get("ex01/data.txt"));
        assertArrayEquals(UTIL.getBytes(StandardCharsets.UTF_8), entries.get("ex01/sub/Util.java"));
    }

    @Test
    public void emptyIdIsRefusedAndThreeWrongPasswordsEndAsCanceled() throws Exception {
        // File.list returns null when the store directory does not exist, which is read here as an
        // empty store.
        Set<String> before = new HashSet<>(Arrays.asList(store.list() == null ? new String[0] : store.list()));
        // Schedules the job directly, which skips the handler and its package dialog.
        SubmitProgramJob job = new SubmitProgramJob(new IPackageFragment[] { fragment("ex01") });
        job.schedule();

        Shell credential = dialog(Messages.SubmitPackageJob_TITLE_AUTH_PROMPT);
        // An empty ID keeps OK disabled, and pressing OK anyway must leave the dialog open.
        Ui.type(credential, "");
        assertFalse(Ui.buttonEnabled(credential, Ui.OK));
        Ui.press(credential, Ui.OK);
        assertFalse(Ui.sync(() -> credential.isDisposed()));
        // Three logins with a wrong password; after the third, the next dialog expected is the
        // info dialog reporting cancellation, not another prompt.
        for (int i = 0; i < 3; i++) {
            login("s1234", "wrong");
        }

        Shell info = dialog(Messages.SubmitPackageJob_TITLE_INFO);
        String message = Ui.sync(() -> Ui.message(info));
        assertTrue(message, message.contains(Messages.SubmitPackageJob_INFO_CANCELED));
        Ui.press(info, Ui.OK);
        job.join();
        assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
        // The store must hold the same files as before, so a canceled submission stores nothing.
        assertEquals(before, new HashSet<>(Arrays.asList(store.list() == null ? new String[0] : store.list())));
    }

    @Test
    public void packageWithoutFilesAsksToChooseAgain() throws Exception {
        // Job count before the command, to prove afterwards that no submission job was scheduled.
        int scheduled = jobs.size();
        Ui.command("submit", project.getProject());
        choose("ex01b");
        Shell question = dialog(TITLE_EMPTY);
        // Answering Yes brings back the package picker, which is then canceled, so the command
        // ends without scheduling a job.
        Ui.press(question, IDialogConstants.YES_LABEL);
        Shell picker = Ui.shell(TITLE_SELECT);
        Ui.press(picker, IDialogConstants.CANCEL_LABEL);
        Ui.closed(picker);
        Ui.sync(() -> null);
        assertEquals(scheduled, jobs.size());
    }

    private static IPackageFragment fragment(String name) {
        // Returns the JDT handle for the dotted package name under the project's src folder.
        return project.getPackageFragmentRoot(project.getProject().getFolder("src")).getPackageFragment(name);
    }

    /** Picks the package in the JDT package dialog and presses OK. */
    private static void choose(String name) {
        Shell picker = Ui.shell(TITLE_SELECT);
        Ui.type(picker, name);
        // the list is filtered asynchronously: select once every item matches, press OK once it stays selected
        Ui.waitFor("the package " + name + " selected", () -> Ui.sync(() -> {
            Table table = (Table) Ui.controls(picker, Table.class).get(0);
            int found = -1;
            for (int i = 0; i < table.getItemCount(); i++) {
                // While any row does not start with the typed name, the filter has not caught up
                // yet, so this round fails.
                if (!table.getItem(i).getText().startsWith(name)) {
                    return false;
                }
                // Remembers the row whose text equals the name exactly, for example ex01 and not
                // ex01.sub or ex01b.
                found = table.getItem(i).getText().equals(name) ? i : found;
            }
            // stable is computed before this round selects anything, so it is true only if an
            // earlier round already left exactly that row selected; this takes at least two
            // rounds.
            boolean stable = found >= 0 && table.getSelectionIndex() == found && table.getSelectionCount() == 1;
            if (found >= 0) {
                table.setSelection(found);
                // A programmatic setSelection sends no event in SWT, so a Selection event is sent
                // for the dialog to take up the choice.
                table.notifyListeners(SWT.Selection, new Event());
            }
            return stable;
        }));
        Ui.press(picker, Ui.OK);
        Ui.closed(picker);
    }

    /** Answers the next credential dialog with the ID and the password. */
    private static void login(String id, String password) {
        Shell credential = dialog(Messages.SubmitPackageJob_TITLE_AUTH_PROMPT);
        Ui.sync(() -> {
            // The first Text control receives the ID and the second the password.
            List<Control> texts = Ui.controls(credential, Text.class);
            ((Text) texts.get(0)).setText(id);
            ((Text) texts.get(1)).setText(password);
        });
        Ui.press(credential, Ui.OK);
        // After OK, the dialog must close before the next step looks for dialogs.
        Ui.closed(credential);
    }

    /** Waits for an open dialog with this title (not the job's progress dialog of the same name). */
    private static Shell dialog(String title) {
        // A one-element array, so the lambda can store the shell it finds.
        Shell[] found = new Shell[1];
        Ui.waitFor("a dialog titled " + title, () -> Ui.sync(() -> {
            for (Shell shell : Display.getDefault().getShells()) {
                // The job's progress dialog can share the title, so shells whose data is a
                // ProgressMonitorDialog are skipped; if several shells match, the last one wins.
                if (shell.isVisible() && title.equals(shell.getText()) && !(shell.getData() instanceof ProgressMonitorDialog)) {
                    found[0] = shell;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }
}
