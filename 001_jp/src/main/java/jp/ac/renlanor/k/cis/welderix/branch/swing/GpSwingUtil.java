/*
 * Static helpers for Swing. The first switches the program to the platform look and feel once. The
 * other two show a modal dialog in which the user picks one file to open, or names a file to save.
 * Both dialogs build a fresh JFileChooser and start in the process working directory. Both return
 * null when the user does not approve, so callers must treat null as cancellation.
 */
package jp.ac.renlanor.k.cis.welderix.branch.swing;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * gp_java Swing関係のユーティリティ。
 */
public class GpSwingUtil {

    /**
     * Swingの外見を初期化する。
     */
    public static synchronized void initializeLookAndFeel() {
        // The class lock plus this flag mean only the first call does any work; later calls, even
        // from other threads, return at once.
        if (lookAndFeelInitialized) {
            return;
        }
        // The flag is set before the attempt, so a look and feel that fails to load is not tried
        // again and the default one stays.
        lookAndFeelInitialized = true;
        String laf = UIManager.getSystemLookAndFeelClassName();
        if (laf != null) {
            try {
                UIManager.setLookAndFeel(laf);
            } catch (Exception ignore) {
                // 失敗した場合はデフォルトを使う
            }
        }
    }

    /**
     * Read and written only inside the synchronized initializer, so the class lock guards it.
     */
    private static boolean lookAndFeelInitialized;

    /**
     * ファイルを開くダイアログを表示して、対象となるファイルを選択させる。
     * @param parent 親コンポーネント
     * @param title タイトルとして表示する文字列
     * @param filter ファイルフィルター、ただしnullを指定した場合はフィルターを設定しない
     * @return 選択されたファイル、キャンセルされた場合はnull
     * @throws IllegalArgumentException {@code parent}または{@code title}に{@code null}が指定された場合
     */
    public static File selectOpenFile(JComponent parent, String title, FileFilter filter) {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null"); //$NON-NLS-1$
        }
        if (title == null) {
            throw new IllegalArgumentException("title is null"); //$NON-NLS-1$
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        // A relative path, resolved again each time a dialog opens, so a changed working directory
        // is picked up.
        chooser.setCurrentDirectory(getCurrentDirectory());
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        int result = chooser.showOpenDialog(parent);
        // Any result but approval, including cancel, closing the dialog and the error result, maps
        // to null.
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    /**
     * ファイルを保存ダイアログを表示して、対象となるファイルを選択させる。
     * @param parent 親コンポーネント
     * @param title タイトルとして表示する文字列
     * @param filter ファイルフィルター、ただしnullを指定した場合はフィルターを設定しない
     * @return 選択されたファイル、キャンセルされた場合はnull
     * @throws IllegalArgumentException {@code parent}または{@code title}に{@code null}が指定された場合
     */
    public static File selectSaveFile(JComponent parent, String title, FileFilter filter) {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null"); //$NON-NLS-1$
        }
        if (title == null) {
            throw new IllegalArgumentException("title is null"); //$NON-NLS-1$
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setCurrentDirectory(getCurrentDirectory());
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        // The save dialog accepts a name that does not exist yet, so the returned file may be new;
        // no overwrite question is asked here.
        int result = chooser.showSaveDialog(parent);
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    private static File getCurrentDirectory() {
        return new File("."); //$NON-NLS-1$
    }

    /**
     * 現時点ではインスタンスの生成を行うことは出来ない。
     */
    private GpSwingUtil() {
        // Thrown even when the constructor is reached by reflection, so no instance can exist.
        throw new AssertionError();
    }
}
