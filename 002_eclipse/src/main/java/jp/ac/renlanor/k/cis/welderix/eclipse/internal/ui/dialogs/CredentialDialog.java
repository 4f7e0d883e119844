/*
 * Collects a user ID and password in a resizable status dialog, copying the typed text into two
 * StringBuffers that the getters read. When the body is built, the ID buffer is filled from the
 * dialog settings stored under ID, with the user.name system property as the fallback. The
 * password field starts empty. Every edit copies its field into the matching buffer and re-runs
 * verify, which shows an error for an empty ID and a warning for an empty password. OK is refused
 * while the ID is empty; otherwise only the ID is saved to the settings before the dialog closes.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.dialogs;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CredentialDialog extends StatusDialog {

    /** キー:ユーザ名 */
    private static final String K_USER_NAME = "user.name"; //$NON-NLS-1$

    /** ダイアログの ID */
    public static final String ID = "welderix-eclipse.credentialDialog"; //$NON-NLS-1$

    /** キー:前回入力したユーザ名 */
    private static final String K_ID = "FIELD_ID"; //$NON-NLS-1$

    /** ユーザの ID */
    StringBuffer id;

    /** ユーザのパスワード */
    StringBuffer password;

    /**
     * インスタンスを生成します。
     * @param shell シェル
     */
    public CredentialDialog(Shell shell) {
        // The buffers are created here rather than in createBody, so the getters return empty
        // strings instead of failing if they are called before the dialog area exists.
        super(shell);

        id = new StringBuffer();
        password = new StringBuffer();
    }

    /**
     * ユーザ ID を取得します。
     * @return ユーザ ID
     */
    public String getId() {
        return id.toString();
    }

    /**
     * パスワードを取得します。
     * @return パスワード
     */
    public String getPassword() {
        return password.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // The body goes into its own composite, so createBody can set its GridLayout there without
        // changing the layout of the composite from super.
        Composite composite = (Composite) super.createDialogArea(parent);

        // ダイアログ内部を作成する。
        Composite internal = new Composite(composite, SWT.NONE);
        createBody(internal);
        internal.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        applyDialogFont(composite);
        return internal;
    }

    /**
     * ダイアログ内部を作成します。
     * @param parent 入力欄の親コンポジット
     */
    private void createBody(Composite parent) {
        // restore runs before the fields are created, so idField can be filled from the restored
        // ID below.
        restore();

        // 親のコンポジットのレイアウトを調整
        GridLayout layout = new GridLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        layout.numColumns = 1;
        parent.setLayout(layout);

        // ID とパスワードの入力欄
        Label idLabel = new Label(parent, SWT.NONE);
        final Text idField = new Text(parent, SWT.BORDER);
        Label passwordLabel = new Label(parent, SWT.NONE);
        final Text passwordField = new Text(parent, SWT.PASSWORD | SWT.BORDER);

        idLabel.setText(Messages.CredentialDialog_LABEL_ID);
        passwordLabel.setText(Messages.CredentialDialog_LABEL_PASSWORD);

        // The text is set before the modify listeners are added, so this does not call verify. The
        // status stays as StatusDialog set it until the first edit.
        idField.setText(id.toString());
        passwordField.setText(""); //$NON-NLS-1$

        idField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                onIdModified(idField.getText());
            }
        });

        passwordField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                onPasswordModified(passwordField.getText());
            }
        });

        idLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
        idField.setLayoutData(new GridData(GridData.FILL_BOTH));

        passwordLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
        passwordField.setLayoutData(new GridData(GridData.FILL_BOTH));

    }

    /**
     * ユーザ ID の編集時に呼び出されます。
     * @param text 現在の文字列
     */
    void onIdModified(String text) {
        // replace over the whole length overwrites the buffer in place, keeping the same
        // StringBuffer that getId reads.
        id.replace(0, id.length(), text);
        verify();
    }

    /**
     * パスワードの編集時に呼び出されます。
     * @param text 現在の文字列
     */
    void onPasswordModified(String text) {
        password.replace(0, password.length(), text);
        verify();
    }

    /**
     * 入力内容を検証し、ダイアログの状態を更新します。
     * @return 入力内容が有効な場合は {@code true}
     */
    private boolean verify() {

        // ID が空
        if (id.length() == 0) {
            // An empty ID is reported as an error, which StatusDialog also uses to disable OK.
            // Returning false makes okPressed refuse to close.
            updateStatus(new Status(
                    IStatus.ERROR,
                    "welderix-eclipse", //$NON-NLS-1$
                    Messages.CredentialDialog_ERROR_EMPTY_ID));
            return false;
        }

        // パスワードが空の場合
        if (password.length() == 0) {
            // An empty password is only a warning. verify still returns true, so OK can close the
            // dialog with an empty password.
            updateStatus(new Status(
                    IStatus.WARNING,
                    "welderix-eclipse", //$NON-NLS-1$
                    Messages.CredentialDialog_ERROR_EMPTY_PASSWORD));
            return true;
        }

        // Clears any earlier error or warning once both fields are non-empty.
        updateStatus(Status.OK_STATUS);
        return true;
    }

    /**
     * ダイアログを閉じます。
     *
     * <p>
     * このメソッドは、OK ボタンが押されたときに呼び出されます。
     * </p>
     */
    @Override
    protected void okPressed() {
        // 有効な ID ではない場合はメッセージを表示して無視する。
        if (!verify()) {
            // The check is repeated here because verify first runs on an edit. If restore found no
            // ID and the user pressed OK without typing, the buffer is empty, and the dialog stays
            // open with the error shown.
            return;
        }

        // フィールドの内容を保存する。
        save();

        // save runs before the dialog closes, and it writes only the ID, so the password is never
        // stored in the settings by this class.
        super.okPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        // Bounds use the same settings section, ID, as the remembered user ID.
        return Activator.getDialogSettings(ID);
    }

    /**
     * 情報を復元します。
     */
    private void restore() {
        // フィールドの内容を復旧する。
        IDialogSettings settings = Activator.getDialogSettings(ID);
        // A stored ID wins over the system property, which serves only as a first-use default.
        // Example: with no saved entry and user.name set to guest, the field starts as guest.
        String oldId = settings.get(K_ID);
        if (oldId == null) {
            oldId = System.getProperty(K_USER_NAME);
        }

        // If both sources are null, the buffer keeps its contents, which are empty on a fresh
        // dialog.
        if (oldId != null) {
            id.replace(0, id.length(), oldId);
        }
    }

    /**
     * 入力された ID を保存します。
     *
     * <p>このメソッドは、入力された情報が妥当であることが分かっている場合のみ、呼び出します。
     * </p>
     */
    private void save() {
        IDialogSettings settings = Activator.getDialogSettings(ID);
        // Stores the buffer's current text. okPressed calls this only after verify passed, so an
        // empty ID is not saved from there.
        settings.put(K_ID, id.toString());
    }
}
