/*
 * Submits the files of the selected Java packages as a workspace job. The constructor prunes
 * packages that lie inside other selected packages. The run then gathers deliverables from each
 * package folder, prompts on the UI thread for credentials until a client authenticates, and hands
 * the list to that client, splitting 100 progress ticks 10, 10 and 80 across those stages. A null
 * submission id stands for a dismissed prompt or three failed authentications and is reported as
 * canceled. Results and errors are shown in dialogs on the UI thread.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.submit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.LogUtil;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.dialogs.CredentialDialog;
import jp.ac.renlanor.k.cis.welderix.submit.client.Deliverable;
import jp.ac.renlanor.k.cis.welderix.submit.client.WeldeRixSubmitClient;
import jp.ac.renlanor.k.cis.welderix.submit.client.Path;
import jp.ac.renlanor.k.cis.welderix.submit.client.SubmitClient;
import jp.ac.renlanor.k.cis.welderix.submit.client.SubmitException;
import jp.ac.renlanor.k.cis.welderix.submit.client.SubmitterCredencial;
import jp.ac.renlanor.k.cis.welderix.submit.client.TaskCanceledException;
import jp.ac.renlanor.k.cis.welderix.submit.client.TaskMonitor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SubmitProgramJob extends WorkspaceJob {

    private List<IPackageFragment> packages;

    public SubmitProgramJob(IPackageFragment[] packages) throws JavaModelException {
        super(Messages.SubmitPackageJob_NAME);
        if (packages==null) {
            throw new IllegalArgumentException("packages is null"); //$NON-NLS-1$
        }
        this.packages = filterSubDirectories(packages);
    }

    /**
     * Keeps only packages whose folder is not inside another selected package's folder, because
     * each folder is later walked together with all its subfolders. For example, selecting
     * /P/src/a and /P/src/a/b keeps only a. Packages with no corresponding resource are dropped.
     * Of two entries with equal paths only the earlier survives, since a path is a prefix of
     * itself.
     */
    private static List<IPackageFragment> filterSubDirectories(IPackageFragment[] packages) throws JavaModelException {
        assert packages != null;
        IPath[] paths = new IPath[packages.length];
        for (int i = 0; i < packages.length; i++) {
            IResource resource = packages[i].getCorrespondingResource();
            if (resource != null) {
                paths[i] = resource.getFullPath();
            }
        }
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] == null) {
                continue;   // ソースフォルダがnull
            }
            for (int j = 0; j < paths.length; j++) {
                if (i == j) {
                    continue;
                }
                if (paths[j] == null) {
                    continue;
                }
                if (paths[i].isPrefixOf(paths[j])) {
                    paths[j] = null;    // jは、iのサブフォルダであることが確定しているので対象から除く
                }
            }
        }
        List<IPackageFragment> results = new ArrayList<IPackageFragment>();
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] == null) {
                continue;
            }
            results.add(packages[i]);
        }
        return results;
    }

    /**
     * Maps each outcome to a job status. Success logs and shows the submission id, and a null id
     * shows the canceled message. A SubmitException is logged as a warning and shown in an error
     * dialog, yet the job still ends OK. Either cancellation exception ends with CANCEL_STATUS and
     * no dialog.
     */
    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String submitId = submit(new ProgressMonitorWrapper(monitor));
            if (submitId == null) {
                // cancel
                showInfo(Messages.SubmitPackageJob_INFO_CANCELED);
                return Status.CANCEL_STATUS;
            }
            String info = MessageFormat.format(Messages.SubmitPackageJob_INFO_COMPLETED, submitId);
            LogUtil.log(IStatus.INFO, info);
            showInfo(info);
            return Status.OK_STATUS;
        } catch (SubmitException e) {
            LogUtil.log(IStatus.WARNING, e.getMessage(), e);
            showError(e);
        } catch (OperationCanceledException e) {
            return Status.CANCEL_STATUS;
        } catch (TaskCanceledException e) {
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    private void showError(SubmitException exception) {
        final String message = exception.getMessage();
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // syncExec runs the dialog on the UI thread and holds this job thread until the user
        // dismisses it.
        display.syncExec(new Runnable() {
            @Override
            public void run() {
                MessageDialog.openError(display.getActiveShell(), Messages.SubmitPackageJob_TITLE_FAILED, message);
            }
        });
    }

    private void showInfo(String message) {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        final String infoMessage = message;
        display.syncExec(new Runnable() {
            @Override
            public void run() {
                MessageDialog.openInformation(display.getActiveShell(), Messages.SubmitPackageJob_TITLE_INFO, infoMessage);
            }
        });
    }

    /**
     * Opens the monitor with 100 ticks and gives child monitors 10 for collecting files, 10 for
     * authentication and 80 for the upload. TaskCanceledException.raiseIfRequested is consulted
     * before each stage. The finally block closes the monitor on every exit, including the early
     * null return and exceptions.
     */
    private String submit(TaskMonitor monitor) throws CoreException, SubmitException {
        assert monitor != null;
        monitor.open(100);
        try {
            TaskCanceledException.raiseIfRequested(monitor);
            List<Deliverable> deliverables = getDeliverables(monitor.subTask(10));
            TaskCanceledException.raiseIfRequested(monitor);
            SubmitClient client = getSubmitClient(monitor.subTask(10));
            if (client == null) {
                return null;
            }
            TaskCanceledException.raiseIfRequested(monitor);
            return client.submit(monitor.subTask(80), deliverables);
        } finally {
            monitor.close();
        }
    }

    /**
     * Advances one tick per package and merges the packages' deliverables. When two packages yield
     * the same relative path, the one listed first is kept and later ones are skipped, so no path
     * is uploaded twice.
     */
    private List<Deliverable> getDeliverables(TaskMonitor monitor) throws CoreException {
        assert monitor != null;
        monitor.open(this.packages.size());
        try {
            Set<Path> saw = new HashSet<Path>();
            List<Deliverable> results = new ArrayList<Deliverable>();
            for (IPackageFragment fragment : this.packages) {
                List<Deliverable> deliverables = getDeliverables(fragment);
                for (Deliverable deliverable : deliverables) {
                    if (saw.contains(deliverable.getPath())) {
                        // already sent
                        continue;
                    }
                    saw.add(deliverable.getPath());
                    results.add(deliverable);
                }
                monitor.processed(1);
            }
            return results;
        } finally {
            monitor.close();
        }
    }

    /**
     * Walks the package folder and every subfolder, turning each file into a deliverable whose
     * path is relative to the source folder. The whole package aborts with CoreException if it has
     * no usable source-folder base or its resource is not a folder. A single file that fails
     * conversion is only logged and left out.
     */
    private List<Deliverable> getDeliverables(final IPackageFragment fragment) throws CoreException {
        assert fragment != null;
        final List<Deliverable> results = new ArrayList<Deliverable>();
        final IPath base = getBasePath(fragment);
        if (base == null) {
            throw new CoreException(new Status(IStatus.ERROR, "welderix-eclipse",
                    MessageFormat.format("パッケージ{0}の送信に失敗しました(ソースフォルダを参照できません)",
                                            fragment.getElementName())));
        }
        IResource folder = fragment.getCorrespondingResource();
        if (folder==null || folder.getType() != IResource.FOLDER) {
            throw new CoreException(new Status(IStatus.ERROR, "welderix-eclipse",
                    MessageFormat.format("パッケージ{0}の送信に失敗しました(パッケージフォルダを参照できません)",
                                        fragment.getElementName())));
        }
        folder.accept(new IResourceVisitor() {
            @Override
            public boolean visit(IResource resource) {
                // Returning true makes the walk descend into subfolders; for files and any other
                // resource the visitor returns false because there is nothing below them to visit.
                if (resource.getType() == IResource.FOLDER) {
                    return true;
                }
                if (resource.getType() == IResource.FILE) {
                    IFile file = (IFile) resource;
                    try {
                        results.add(toDeliverable(fragment, base, file));
                    } catch (CoreException e) {
                        LogUtil.log(e);
                    }
                }
                return false;
            }
        });
        return results;
    }

    /**
     * Finds the source folder holding the package, whose full path becomes the base for relative
     * file paths. It returns null when the parent is not a package fragment root or the root is
     * the project itself, and getDeliverables then rejects the package.
     */
    private IPath getBasePath(IPackageFragment fragment) throws JavaModelException {
        assert fragment != null;
        IJavaElement root = fragment.getParent();    //src folder
        if (root==null || root.getElementType() != IJavaElement.PACKAGE_FRAGMENT_ROOT) {
            return null;
        }
        IResource start = root.getCorrespondingResource();
        if (start.getType() == IResource.FOLDER) {
            return start.getFullPath();
        }
        if (start.getType() == IResource.PROJECT) {
            // WEB or Android
            return null;
        }
        return start.getFullPath();
    }

    /**
     * Builds the group from the package name and the path from the file's location under the base.
     * Example: package a.b in source folder /P/src with file /P/src/a/b/Foo.java gives group a/b
     * and path a/b/Foo.java. Java-like files become text deliverables read from their compilation
     * unit. Anything else, or a Java-like file with no unit, is sent as binary.
     */
    Deliverable toDeliverable(IPackageFragment selected, IPath base, IFile file) throws CoreException {
        assert selected != null;
        assert base != null;
        assert file != null;
        Path group = toPath(selected);
        Path path = subtract(file.getFullPath(), base);
        boolean javaLike = JavaCore.isJavaLikeFileName(file.getName());
        if (javaLike) {
            ICompilationUnit unit = JavaCore.createCompilationUnitFrom(file);
            if (unit != null) {
                return new DeliverableFromCompilationUnit(group, path, unit);
            }
        }
        return new DeliverableFromFile(group, path, file);
    }

    /**
     * The default package maps to Deliverable.DEFAULT_GROUP. Any other name has its dots replaced
     * by slashes, so a.b.c becomes a/b/c.
     */
    private Path toPath(IPackageFragment fragment) {
        assert fragment != null;
        if (fragment.isDefaultPackage()) {
            return Deliverable.DEFAULT_GROUP;
        }
        String name = fragment.getElementName();
        assert name != null && !name.isEmpty() : fragment;
        return Path.valueOf(name.replace('.', '/'));
    }

    /**
     * Expresses the file path relative to the base in portable slash-separated form. A result
     * equal to the input is taken as failure to relate the two paths and raises CoreException.
     */
    private Path subtract(IPath path, IPath base) throws CoreException {
        assert path != null;
        assert base != null;
        IPath relative = path.makeRelativeTo(base);
        if (relative.equals(path)) {
            throw new CoreException(new Status(IStatus.ERROR, "welderix-eclipse",
                    MessageFormat.format("ファイル{0}の送信に失敗しました(パスの計算に失敗しました)", path)));
        }
        return Path.valueOf(relative.toPortableString());
    }

    /**
     * Allows three credential attempts within 6 ticks, two per attempt: one once the user supplies
     * credentials and one after a failed check. Example: success on the second attempt returns the
     * client after 3 ticks. Dismissing the dialog returns null at once, and three rejected
     * attempts also end in null.
     */
    private SubmitClient getSubmitClient(TaskMonitor monitor) {
        assert monitor != null;
        monitor.open(6);
        try {
            monitor.doing(Messages.SubmitPackageJob_TASK_AUTH_PROMPT);
            for (int i = 0; i < 3; i++) {
                TaskCanceledException.raiseIfRequested(monitor);
                SubmitterCredencial credential = getCredencial();
                if (credential==null) {
                    return null;    // cancel
                }
                monitor.processed(1);
                monitor.doing(Messages.SubmitPackageJob_TASK_AUTH_VERIFY);
                SubmitClient client = getSubmitClient(credential);
                if (client != null) {
                    return client;
                }
                monitor.processed(1);
            }
            return null;
        } finally {
            monitor.close();
        }
    }

    /**
     * Opens the credential dialog on the UI thread with asyncExec, and the calling job thread
     * blocks in future.get until the dialog closes. OK yields a credential from the entered id and
     * password. Any other result sets null, which callers read as cancellation. An interrupt
     * during the wait, such as the one JoinFuture.cancel sends, surfaces as TaskCanceledException.
     */
    private SubmitterCredencial getCredencial() {
        final JoinFuture<SubmitterCredencial> future = JoinFuture.newInstance();
        final Display display = PlatformUI.getWorkbench().getDisplay();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                Shell shell = display.getActiveShell();
                CredentialDialog dialog = new CredentialDialog(shell);
                dialog.setTitle(Messages.SubmitPackageJob_TITLE_AUTH_PROMPT);
                int result = dialog.open();
                if (result==Window.OK) {
                    SubmitterCredencial credencial = new SubmitterCredencial(dialog.getId(), dialog.getPassword());
                    future.set(credencial);
                } else {
                    future.set(null);
                }
            }
        });
        try {
            return future.get();
        } catch (InterruptedException e) {
            throw new TaskCanceledException();
        }
    }

    private SubmitClient getSubmitClient(SubmitterCredencial credential) {
        assert credential != null;
        // 認証確認
        SubmitClient client = createSubmitClient(credential);
        // Only an explicit AUTHORIZATION_FAILURE rejects the credential; every other status
        // returns the client.
        SubmitClient.Status status = client.check();
        if (status == SubmitClient.Status.AUTHORIZATION_FAILURE) {
            return null;    // 認証失敗
        }
        return client;
    }

    private SubmitClient createSubmitClient(SubmitterCredencial credencial) {
        assert credencial != null;
        return new WeldeRixSubmitClient(credencial);
    }

}
