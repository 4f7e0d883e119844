/*
 * Static entry point for a single spreadsheet window: show checks the size, gets a
 * SpreadsheetController from the shared WeldeRixCore, initializes it and keeps it in a static
 * field. $ then hands that controller to a callback, so show must succeed before any $ call.
 * Failures in show are handed to UTIL.smartify and its result is thrown, while $ lets callback
 * exceptions escape as they are.
 */
package welderix;

import java.text.MessageFormat;

import jp.ac.renlanor.k.cis.welderix.branch.SpreadsheetConfig;
import jp.ac.renlanor.k.cis.welderix.branch.SpreadsheetController;

/**
 * 表計算を行うウィンドウを表します。
 */
public class Spreadsheet {
    /** ユーティリティ */
    private static final WeldeRixCore UTIL = new WeldeRixCore(Spreadsheet.class);
    /** ウィンドウを制御するコントローラです。 */
    private static SpreadsheetController controller;

    /**
     * ウィンドウを表示します。
     * 
     * @param rowCount
     *            行数
     * @param columnCount
     *            列数
     */
    public static void show(int rowCount, int columnCount) {
        // Canvas.show と同じく、1つのプログラムで1回だけ表示できる。
        try {
            // controller is never reset in this class, so a second show always fails here.
            if (controller != null) {
                throw new IllegalStateException(Messages.getString("Spreadsheet.error.alreadyExists")); //$NON-NLS-1$
            }
            if (rowCount <= 0 || columnCount <= 0) {
                // The pattern receives the class name, "show" and both sizes, so show(0, 5)
                // reports 0 and 5.
                throw new IllegalArgumentException(MessageFormat.format(Messages.getString("Spreadsheet.error.invalidSize"), //$NON-NLS-1$
                        Spreadsheet.class.getSimpleName(), "show", rowCount, columnCount)); //$NON-NLS-1$
            }
            controller = UTIL.createApi(SpreadsheetController.class);
            SpreadsheetConfig config = new SpreadsheetConfig(rowCount, columnCount);
            controller.initialize(config);
        } catch (Exception e) {
            // The caller sees whatever smartify returns, not e itself.
            throw UTIL.smartify(e);
        }
    }

    /**
     * コントローラを直接操作します。コールバックが投げた例外はそのまま呼び出し元に伝わります。
     * 
     * @param callback
     *            コントローラを受け取るコールバック
     * @return コールバックの戻り値
     */
    public static <R> R $(Callback<? super SpreadsheetController, R> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null"); //$NON-NLS-1$
        }
        if (controller == null) {
            // Reached when show has not yet stored a controller.
            throw new IllegalStateException(Messages.getString("Spreadsheet.error.notShown")); //$NON-NLS-1$
        }
        // The callback's result is returned unchanged, and the same controller is passed on every
        // call.
        return callback.execute(controller);
    }

    /** このクラスのオブジェクト化は許可しません */
    private Spreadsheet() {
        throw new AssertionError();
    }
}
