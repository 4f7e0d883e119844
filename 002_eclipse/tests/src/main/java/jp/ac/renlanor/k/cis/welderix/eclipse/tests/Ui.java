/*
 * Helpers that the tests call from the TestRunner thread. Every widget access goes through sync,
 * which runs the work on the display thread, waits for it and rethrows its exception. command only
 * queues a handler run and records any failure in commandFailure. waitFor checks that field on
 * each poll, so a test calls command and then waits through shell or closed. The other helpers
 * create Java projects and files in the workspace and build them.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Drives the running workbench from the test thread: the plug-in's commands, their dialogs, Java
 * projects and builds.
 */
public class Ui {

    /**
     * The button text that press and buttonEnabled compare against.
     */
    public static final String OK = IDialogConstants.OK_LABEL;

    /**
     * Prepended to the short ids the tests pass; "showVersion" becomes
     * "jp.ac.renlanor.k.cis.welderix.eclipse.showVersion".
     */
    private static final String COMMAND_PREFIX = "jp.ac.renlanor.k.cis.welderix.eclipse.";

    /**
     * Written on the display thread by command and read on the test thread by waitFor, hence
     * volatile. It is reset each time command is called, so a failure from an earlier command does
     * not fail a later wait.
     */
    private static volatile Throwable commandFailure;

    /**
     * The result and any exception cross from the display thread through atomic references. Both
     * checked and unchecked exceptions come back wrapped in RuntimeException.
     */
    public static <T> T sync(Callable<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Display.getDefault().syncExec(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw new RuntimeException(failure.get());
        }
        return result.get();
    }

    public static void sync(Runnable task) {
        Display.getDefault().syncExec(task);
    }

    /** Starts a command of the plug-in, as its menu item does with the resource selected; returns at once. */
    public static void command(String id, Object selected, String... parameters) {
        commandFailure = null;
        Display.getDefault().asyncExec(() -> {
            try {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
                Map<String, String> map = new HashMap<>();
                // Parameters come as alternating name and value: ("a", "1", "b", "2") gives {a=1,
                // b=2}. An odd count fails inside the runnable and is recorded as commandFailure.
                for (int i = 0; i < parameters.length; i += 2) {
                    map.put(parameters[i], parameters[i + 1]);
                }
                ParameterizedCommand command = ParameterizedCommand.generateCommand(
                        window.getService(ICommandService.class).getCommand(COMMAND_PREFIX + id), map);
                IHandlerService handlers = window.getService(IHandlerService.class);
                // The selection and shell are put into a snapshot of the handler context, so the
                // handler sees exactly the object the test passed, whatever is selected in the
                // workbench; a null object gives an empty selection.
                IEvaluationContext context = handlers.createContextSnapshot(true);
                context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME,
                        selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
                context.addVariable(ISources.ACTIVE_SHELL_NAME, window.getShell());
                handlers.executeCommandInContext(command, null, context);
            } catch (Throwable e) {
                commandFailure = e;
            }
        });
    }

    public static boolean enabled(String commandId) {
        return sync(() -> PlatformUI.getWorkbench().getService(ICommandService.class)
                .getCommand(COMMAND_PREFIX + commandId).isEnabled());
    }

    /** Waits for a visible shell with this title. */
    public static Shell shell(String title) {
        // Polls through waitFor; each poll scans all shells of the display. If several visible
        // shells share the title, the one that comes last in getShells is returned.
        AtomicReference<Shell> found = new AtomicReference<>();
        waitFor("a shell titled " + title, () -> {
            sync(() -> {
                for (Shell shell : Display.getDefault().getShells()) {
                    if (shell.isVisible() && title.equals(shell.getText())) {
                        found.set(shell);
                    }
                }
            });
            return found.get() != null;
        });
        return found.get();
    }

    /** The texts of the shell's labels, one a line. */
    public static String message(Shell shell) {
        // Takes the labels at any depth in the order that controls gives them, so the message
        // holds every label of the dialog, each followed by a newline.
        return sync(() -> {
            StringBuilder text = new StringBuilder();
            for (Control control : controls(shell, Label.class)) {
                text.append(((Label) control).getText()).append('\n');
            }
            return text.toString();
        });
    }

    /**
     * Writes into the first Text control found depth-first; a shell without one fails at get(0).
     */
    public static void type(Shell shell, String text) {
        sync(() -> ((Text) controls(shell, Text.class).get(0)).setText(text));
    }

    public static boolean buttonEnabled(Shell shell, String label) {
        return sync(() -> button(shell, label).isEnabled());
    }

    /** Presses a button as a click does. */
    public static void press(Shell shell, String label) {
        // Sends a bare Selection event straight to the button's listeners rather than through the
        // operating system's event queue.
        sync(() -> button(shell, label).notifyListeners(SWT.Selection, new Event()));
    }

    public static void closed(Shell shell) {
        waitFor("the shell to close", () -> sync(() -> shell.isDisposed()));
    }

    /**
     * Takes the first button whose text equals the label exactly; the AssertionError reports a
     * missing button as a test failure.
     */
    private static Button button(Shell shell, String label) {
        for (Control control : controls(shell, Button.class)) {
            if (label.equals(((Button) control).getText())) {
                return (Button) control;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Depth-first: each child is added before its own descendants, and siblings keep the order of
     * getChildren.
     */
    public static List<Control> controls(Composite parent, Class<?> type) {
        return sync(() -> {
            List<Control> found = new ArrayList<>();
            collect(parent, type, found);
            return found;
        });
    }

    private static void collect(Composite parent, Class<?> type, List<Control> found) {
        for (Control control : parent.getChildren()) {
            if (type.isInstance(control)) {
                found.add(control);
            }
            if (control instanceof Composite) {
                collect((Composite) control, type, found);
            }
        }
    }

    /**
     * Tests the condition on the calling thread, so a condition that touches widgets must wrap
     * that access in sync, as shell and closed do. The condition is tested before the command
     * failure, so a condition that is already true returns even if the command failed. The wait
     * lasts 60 seconds with 100 ms pauses, about 600 polls.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (commandFailure != null) {
                throw new AssertionError("the command failed", commandFailure);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A new Java project with a source folder src and the JRE. */
    public static IJavaProject javaProject(String name) throws Exception {
        // The project gets only the Java nature. The classpath is the src folder plus the default
        // JRE container, with output to bin. Creating a project whose name already exists in the
        // workspace throws.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(description, null);
        project.getFolder("src").create(true, true, null);
        IJavaProject java = JavaCore.create(project);
        java.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
                JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), null);
        return java;
    }

    /**
     * The path is relative to the project, for example "src/p/A.java"; missing parent folders are
     * created first, and the content is written as UTF-8.
     */
    public static IFile file(IJavaProject project, String path, String content) throws Exception {
        IFile file = project.getProject().getFile(path);
        create(file.getParent());
        file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
        return file;
    }

    /**
     * Recurses up to the first container that exists, then creates folders on the way back down,
     * so for src/a/b, a is made before b. Every missing container is cast to IFolder.
     */
    private static void create(IContainer container) throws Exception {
        if (!container.exists()) {
            create(container.getParent());
            ((IFolder) container).create(true, true, null);
        }
    }

    /** Builds the workspace and returns the messages of the project's compile errors. */
    public static List<String> build(IJavaProject project) throws Exception {
        // First waits for any running auto-build, so the full build of this project does not
        // overlap it. Then it collects error-level problem markers of any subtype at any depth. A
        // marker without a severity counts as 0 and is skipped, and a missing message becomes "".
        Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
        project.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
        List<String> errors = new ArrayList<>();
        for (IMarker marker : project.getProject().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
            if (marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR) {
                errors.add(marker.getAttribute(IMarker.MESSAGE, ""));
            }
        }
        return errors;
    }
}
