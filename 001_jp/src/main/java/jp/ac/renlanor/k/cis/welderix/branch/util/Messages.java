/*
 * Loads the util package's message bundle once, when the class is initialized. A lookup of a key
 * the bundle lacks yields that key inside exclamation marks instead of an exception.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * このパッケージのメッセージを messages.properties から取り出します。
 */
class Messages {

    private static final String BUNDLE_NAME = "jp.ac.renlanor.k.cis.welderix.branch.util.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * @param key キー
     * @return キーに対応するメッセージ、見つからない場合は !キー!
     */
    static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * Reached only through reflection, since the constructor is private; the class is used only
     * through its static method.
     */
    private Messages() {
        throw new AssertionError();
    }
}
