package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.dialogs;

import org.eclipse.osgi.util.NLS;

/**
 * このパッケージで使う文字列を参照するクラスです。
 * このクラスを使って文字列を参照する場合、対応する文字列のラベルを {@code String}
 * 型のパブリックな静的フィールドで定義しておく必要があります。
 * 参照の実装を {@code messages.properties} の名前で定義します。
 */
public class Messages extends NLS {

    /**
     * リソースバンドルの識別子
     */
    private static final String BUNDLE_NAME =
            "jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.dialogs.messages"; //$NON-NLS-1$

    /**
     * インスタンスを生成します。
     */
    private Messages() {
    }

    // From class: CredentialDialog
    /**
     * ユーザ ID のラベル
     */
    public static String CredentialDialog_LABEL_ID;

    /**
     * パスワードのラベル
     */
    public static String CredentialDialog_LABEL_PASSWORD;

    /**
     * 空の ID
     */
    public static String CredentialDialog_ERROR_EMPTY_ID;

    /**
     * 空のパスワード
     */
    public static String CredentialDialog_ERROR_EMPTY_PASSWORD;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
