/*
 * Asks the user to confirm a submission in a resizable question dialog with OK and Cancel buttons.
 * Below the message it shows a tree of the workspace Java model, narrowed to the given package
 * fragments. The standard Java element content and label providers drive the tree. The nested
 * Filter decides visibility: each given package, its parent root and its project stay visible,
 * plus any element whose resource lies under one of the package folders. The tree is fully
 * expanded and fills the extra space.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.dialogs;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.StandardJavaElementContentProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ConfirmSubmitDialog extends MessageDialog {

    /**
     * Read only when the custom area builds its Filter, which iterates it directly, so a non-null
     * array is required.
     */
    private IPackageFragment[] packages;

    private static final String[] LABELS = new String[] {
        IDialogConstants.OK_LABEL,
        IDialogConstants.CANCEL_LABEL,
    };

    public ConfirmSubmitDialog(Shell parentShell, String dialogTitle,
            String dialogMessage, IPackageFragment[] packages) {
        // The null is the title image. Default index 0 makes OK, the first entry of LABELS, the
        // default button.
        super(parentShell, dialogTitle, null, dialogMessage,
                QUESTION, LABELS, 0);
        this.packages = packages;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        TreeViewer viewer = new TreeViewer(parent);

        // false keeps the tree from expanding into the members of compilation units and class
        // files.
        viewer.setContentProvider(new StandardJavaElementContentProvider(false));
        viewer.setLabelProvider(new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_OVERLAY_ICONS));
        viewer.setFilters(new ViewerFilter[] { new Filter(packages) });
        // The input is the whole workspace Java model, so the filter alone decides what remains
        // visible.
        viewer.setInput(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()));
        // Expanding after the filter and input are set reveals every kept branch, so the selected
        // packages show without clicking.
        viewer.expandAll();

        // 可変領域
        GridData data = new GridData(GridData.FILL_BOTH
                | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
        viewer.getControl().setLayoutData(data);
        return viewer.getControl();
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    private static class Filter extends ViewerFilter {

        private Set<IJavaElement> acceptElement;
        private Set<Object> acceptContainer;

        Filter(IPackageFragment[] packages) {
            acceptElement = new HashSet<IJavaElement>();
            acceptContainer = new HashSet<Object>();

            for (int i = 0; i < packages.length; ++i) {
                IPackageFragment fragment = packages[i];
                // The parent, a package fragment root, and the project are accepted so the path
                // from the top of the tree down to each package stays visible. A hidden ancestor
                // would hide the package too.
                acceptElement.add(fragment);
                acceptElement.add(fragment.getParent());
                acceptElement.add(fragment.getJavaProject());

                acceptContainer.add(fragment);

                IResource resource = fragment.getResource();
                // Only folder resources are added as containers. A package whose resource is not a
                // folder, or has none, is matched only by its Java element.
                if (resource != null && resource.getType() == IResource.FOLDER) {
                    acceptContainer.add(resource);
                }
            }
        }

        @Override
        public boolean select(Viewer viewer, Object parentElement,
                Object element) {

            // 選んでいるパッケージ以外の場合はフィルタされる。
            if (acceptElement.contains(element)) {
                return true;
            }

            // パッケージの内部に配置されていなければフィルタされる。
            Object next = toResource(element);
            // An element with no resource, and not accepted above, is hidden.
            if (next == null) {
                return false;
            }

            // The walk climbs one parent at a time and accepts once some parent is a package
            // folder. Example: with src/p accepted, the file src/p/q/A.txt fails its first check,
            // since its parent is src/p/q, but passes at src/p/q, whose parent is src/p. The walk
            // ends at the workspace root, whose parent is null.
            while (next != null) {
                if (acceptContainer.contains(((IResource) next).getParent())) {
                    return true;
                }
                next = ((IResource) next).getParent();
            }

            return false;
        }

        /**
         * Tries the element as a resource, then a Java element's underlying resource, then
         * adapters to IResource and IFile. Null means no resource was found.
         */
        private IResource toResource(Object element) {
            if (element instanceof IResource) {
                return (IResource) element;
            }

            if (element instanceof IJavaElement) {
                return ((IJavaElement) element).getResource();
            }

            if (!(element instanceof IAdaptable)) {
                return null;
            }

            IAdaptable adaptable = (IAdaptable) element;
            IResource resource = adaptable.getAdapter(IResource.class);
            if (resource != null) {
                return resource;
            }

            IFile file = adaptable.getAdapter(IFile.class);
            if (file != null) {
                return file;
            }

            return null;
        }
    }
}
