/*
 * A non-modal, resizable message dialog that shows an inspection tree in a two-column viewer
 * (description and size), picks its dialog icon from the root node's kind, and opens the top-level
 * entries that are not OK. Its three buttons save the tree to a CSV file, expand every row, or
 * close the dialog. Saving walks the tree depth-first through InspectionSerializer, calling enter,
 * write and exit for each node, and writes MS932 text. Double-click and the context menu turn the
 * selected node into an existing Java element, which is opened in an editor or launched as a Java
 * application.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.dialogs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.Activator;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.LogUtil;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect.InspectionNode;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect.InspectionNode.Kind;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect.InspectionSerializer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaApplicationLaunchShortcut;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.IMenuService;

/**
 * プロジェクトの作成状況を表示するダイアログ。
 */
public class VerifyProjectDialog extends MessageDialog {

    /**
     * Column indexes read by the label provider; they must follow the order in which
     * createCustomArea creates the columns.
     */
    static final int INDEX_DESCRIPTION = 0;
    static final int INDEX_SIZE = 1;

    /**
     * A label's position here is the button id that buttonPressed receives, so reordering these
     * labels changes which action each button runs.
     */
    private static final String[] LABELS = {
        "ファイルに保存",
        "リストを展開",
        "ウィンドウを閉じる",
    };

    /**
     * The input node itself never gets a row: the content provider shows its children as the top
     * level.
     */
    private final InspectionNode root;

    /**
     * Assigned in createCustomArea; buttonPressed and the selection helpers rely on the dialog
     * area having been created first.
     */
    private TreeViewer viewer;

    /**
     * インスタンスを生成する。
     * @param parentShell 親シェル
     * @param message メッセージ
     * @param root 作成情報を表すオブジェクトのルート
     */
    public VerifyProjectDialog(
            Shell parentShell,
            String message,
            InspectionNode root) {
        // The last label (index 2, close) becomes the default button, and the dialog image comes
        // from computeDialogKind.
        super(
                parentShell,
                "プログラムの作成状況",
                null,
                message,
                computeDialogKind(root),
                LABELS,
                LABELS.length - 1);
        this.root = root;
    }

    /**
     * Maps OK and WARNING to INFORMATION and ERROR to WARNING, and any other kind to QUESTION;
     * root and its kind must be non-null, because switching on a null enum throws
     * NullPointerException.
     */
    private static int computeDialogKind(InspectionNode root) {
        switch (root.getKind()) {
        case OK:
        case WARNING:
            return MessageDialog.INFORMATION;
        case ERROR:
            return MessageDialog.WARNING;
        default:
            break;
        }
        return MessageDialog.QUESTION;
    }

    @Override
    protected int getShellStyle() {
        int style = super.getShellStyle();
        // Clearing the modal bit leaves the rest of the workbench usable while the dialog is open,
        // for instance the editors it opens.
        style &= ~SWT.APPLICATION_MODAL;
        return style;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        getShell().setImage(PlatformUI
                .getWorkbench()
                .getSharedImages()
                .getImage(ISharedImages.IMG_ELCL_SYNCED));
        getShell().setMinimumSize(400, 200);
        // SINGLE selection means the first selected element is the whole selection, which
        // getElement relies on.
        viewer = new TreeViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);

        Tree tree = viewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        // Created first so it is column 0 (INDEX_DESCRIPTION); the size column below becomes
        // column 1 (INDEX_SIZE).
        TreeColumn c = new TreeColumn(tree, SWT.NONE);
        c.setText("項目");
        c.setWidth(300);
        c.setResizable(true);

        c = new TreeColumn(tree, SWT.NONE);
        c.setText("サイズ");
        c.setWidth(50);
        c.setResizable(true);

        viewer.setContentProvider(new InspectionContentProvider());
        viewer.setLabelProvider(new InspectionLabelProvider());
        // Tree items exist only after the input is set, so the expansion loop below must follow
        // this call.
        viewer.setInput(root);

        // NG/警告の起こったノードを開いておく
        for (InspectionNode value : root.getChildren()) {
            // Only direct children of the root are checked, and each one that is not OK is
            // expanded one level to show its immediate children.
            if (value.getKind() != Kind.OK) {
                viewer.expandToLevel(value, 1);
            }
        }

        // Fills both directions so the tree grows when the resizable dialog is enlarged.
        GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
        viewer.getControl().setLayoutData(data);
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                // Nothing opens when the node has no Java adapter or its element no longer exists.
                IJavaElement element = getElement(event.getSelection());
                if (element != null) {
                    openInEditor(element);
                }
            }
        });

        IMenuService service = PlatformUI
            .getWorkbench()
            .getService(IMenuService.class);
        // Without the menu service the tree gets no context menu, but double-click still opens
        // elements.
        if (service != null) {
            MenuManager menus = new MenuManager();
            menus.add(new Action("エディターで開く") {
                @Override
                public void run() {
                    IJavaElement element = getSelectedElement();
                    if (element != null) {
                        openInEditor(element);
                    } else {
                        showError("プログラムを開けませんでした");
                    }
                }
            });
            menus.add(new Action("プログラムを実行する") {
                @Override
                public void run() {
                    IJavaElement element = getSelectedElement();
                    if (element != null) {
                        // The launch shortcut gets the viewer selection itself; the resolved
                        // element only decides whether to launch.
                        JavaApplicationLaunchShortcut shortcut = new JavaApplicationLaunchShortcut();
                        shortcut.launch(getSelection(), "run");
                    } else {
                        showError("実行できませんでした");
                    }
                }
            });
            viewer.getControl().setMenu(menus.createContextMenu(viewer.getControl()));
            viewer.getControl().addMenuDetectListener(new MenuDetectListener() {
                @Override
                public void menuDetected(MenuDetectEvent e) {
                    IJavaElement element = getSelectedElement();
                    if (element != null) {
                        ((Control) e.widget).getMenu().setVisible(true);
                    } else {
                        // Cancels the menu when the selection does not resolve to an existing Java
                        // element, so the menu appears only for such rows.
                        e.doit = false;
                    }
                }
            });
        }
        return viewer.getControl();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Save and expand leave the dialog open; any id other than 0 or 1 closes it with
        // Window.OK.
        if (buttonId == 0) {
            save();
        } else if (buttonId == 1) {
            viewer.expandAll();
        } else {
            setReturnCode(Window.OK);
            close();
        }
    }

    private void save() {
        FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
        String defaultFileName  = getDefaultFileName();
        if (defaultFileName != null) {
            fileDialog.setFileName(defaultFileName);
        }
        fileDialog.setFilterExtensions(new String[] { "*.csv" });
        // Makes the file dialog ask for confirmation before replacing an existing file.
        fileDialog.setOverwrite(true);
        String path = fileDialog.open();
        // A null path means the user cancelled, so nothing is written.
        if (path == null) {
            return;
        }
        File file = new File(path);
        save(file);
    }

    /**
     * Builds a default name from the root description by replacing each character that is not a
     * letter or digit with one underscore, e.g. "Hello World!" gives "Hello_World_.csv". A null or
     * empty description yields null, and the file dialog then offers no name.
     */
    private String getDefaultFileName() {
        String description = root.getDescription();
        if (description == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        int n = description.length();
        for (int i = 0; i < n; i++) {
            char c = description.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                buf.append(c);
            } else {
                buf.append('_');
            }
        }
        if (buf.length() == 0) {
            return null;
        }
        buf.append(".csv");
        return buf.toString();
    }

    /**
     * Only the root's descendants are written, not the root itself. The finally closes the raw
     * stream even when writing fails, and the success message appears only if no IOException
     * occurred.
     */
    private void save(File file) {
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                // An unsupported encoding name is an IOException too, so it takes the same error
                // path.
                Writer writer = new BufferedWriter(new OutputStreamWriter(output, "MS932"));
                InspectionSerializer serializer = new InspectionSerializer(writer, "/");
                for (InspectionNode node : root.getChildren()) {
                    write(serializer, node);
                }
                serializer.close();
            } finally {
                output.close();
            }
            MessageDialog.openInformation(
                    getShell(),
                    "ファイルの保存",
                    MessageFormat.format("ファイルを作成しました: {0}", file.getAbsolutePath()));
        } catch (IOException e) {
            // Logs the path and exception for the details, then shows the user a general message
            // that refers them to the log.
            LogUtil.log(
                    Status.ERROR,
                    MessageFormat.format("ファイルの書き出しに失敗しました: {0}", file),
                    e);

            MessageDialog.openError(
                    getShell(),
                    "エラー",
                    "ファイルの書き出しに失敗しました (詳しくはログを確認してください)");
        }
    }

    /**
     * Pre-order walk: the node is entered and written before its children, and exit follows them,
     * so each enter has a matching exit unless an IOException ends the save.
     */
    private void write(InspectionSerializer serializer, InspectionNode node)
            throws IOException {
        serializer.enter(node);
        serializer.write();
        for (InspectionNode child : node.getChildren()) {
            write(serializer, child);
        }
        serializer.exit();
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    void showError(String errorMessage) {
        MessageDialog.openError(getShell(), "エラー", errorMessage);
    }

    ISelection getSelection() {
        return viewer.getSelection();
    }

    IJavaElement getSelectedElement() {
        return getElement(getSelection());
    }

    /**
     * Returns null unless the selection is a tree selection whose first element is an
     * InspectionNode that adapts to an IJavaElement that still exists.
     */
    IJavaElement getElement(ISelection selection) {
        if (selection instanceof ITreeSelection) {
            ITreeSelection sel = (ITreeSelection) selection;
            Object element = sel.getFirstElement();
            if (element instanceof InspectionNode) {
                InspectionNode node = (InspectionNode) element;
                IJavaElement javaElement = node.getAdapter(IJavaElement.class);
                if (javaElement != null && javaElement.exists()) {
                    return javaElement;
                }
            }
        }
        return null;
    }

    void openInEditor(IJavaElement element) {
        try {
            JavaUI.openInEditor(element);
        } catch (CoreException e) {
            LogUtil.log(e);
        }
    }

    /**
     * Every element is assumed to be an InspectionNode. Parents are not tracked, and a node has
     * children exactly when its child list is not empty.
     */
    private static class InspectionContentProvider implements ITreeContentProvider {
        InspectionContentProvider() {
            super();
        }

        @Override
        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            return ((InspectionNode) parentElement).getChildren().toArray();
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            if (((InspectionNode) element).getChildren().isEmpty()) {
                return false;
            }
            return true;
        }

        @Override
        public void dispose() {
            return;
        }

        @Override
        public void inputChanged(
                Viewer viewer,
                Object oldInput,
                Object newInput) {
            // Do nothing.
            return;
        }
    }

    private static class InspectionLabelProvider
        extends ColumnLabelProvider
        implements ITableLabelProvider {

        /**
         * Registry key built from the class name plus "ok"; the static block registers the image
         * once, when the class is loaded.
         */
        private static final String KEY_OK_IMAGE;

        static {
            KEY_OK_IMAGE = InspectionLabelProvider.class.getName() + "ok";
            ImageDescriptor id = Activator.imageDescriptorFromPlugin(
                    "welderix-eclipse",
                    "icons/obj16/step_done.gif");
            JFaceResources.getImageRegistry().put(KEY_OK_IMAGE, id);
        }

        /**
         * Supplies Java element icons for OK rows; it is disposed along with this provider.
         */
        private final ILabelProvider java;

        InspectionLabelProvider() {
            java = new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_OVERLAY_ICONS | JavaElementLabelProvider.SHOW_SMALL_ICONS);
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            InspectionNode node = (InspectionNode) element;

            if (columnIndex == INDEX_DESCRIPTION) {
                Image image;
                // OK rows use the Java element's icon, or the step-done image when there is none.
                // Warnings and errors use the workbench task icons, and other kinds or columns get
                // no image.
                switch (node.getKind()) {
                case OK:
                    image = java.getImage(node.getAdapter(IJavaElement.class));
                    if (image != null) {
                        return image;
                    }
                    return JFaceResources.getImage(KEY_OK_IMAGE);
                case WARNING:
                    return PlatformUI
                        .getWorkbench()
                        .getSharedImages()
                        .getImage(ISharedImages.IMG_OBJS_WARN_TSK);
                case ERROR:
                    return PlatformUI
                        .getWorkbench()
                        .getSharedImages()
                        .getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
                default:
                    // Do nothing.
                    break;
                }
            }
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            InspectionNode node = (InspectionNode) element;

            switch (columnIndex) {
            case INDEX_DESCRIPTION:
                return node.getDescription();
            case INDEX_SIZE:
                // A negative size leaves the cell blank. MessageFormat formats the number for the
                // locale, so 1234 may show as "1,234".
                return node.getSize() < 0
                        ? null
                        : MessageFormat.format("{0}", node.getSize());
            default:
                return null;
            }
        }

        @Override
        public void dispose() {
            // The delegate is disposed first, and super.dispose runs in finally so it still
            // happens if the delegate's disposal throws.
            try {
                java.dispose();
            } finally {
                super.dispose();
            }
        }
    }
}
