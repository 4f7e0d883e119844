/*
 * Helpers for saving whatever the current Canvas and Spreadsheet hold into an instructor
 * directory. Before the canvas is saved, a faint grid of SAMPLE text is drawn on it. File names
 * are built from the first calling class found on the stack plus a suffix, so each caller gets its
 * own files. Saving goes through callbacks passed to Canvas.$ and Spreadsheet.$.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import welderix.Callback;
import welderix.Canvas;
import welderix.Spreadsheet;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import jp.ac.renlanor.k.cis.welderix.branch.CanvasConfig;
import jp.ac.renlanor.k.cis.welderix.branch.CanvasController;
import jp.ac.renlanor.k.cis.welderix.branch.HorizontalAlignment;
import jp.ac.renlanor.k.cis.welderix.branch.PersistentControllerApi;

/**
 * 担当教員用のユーティリティ機能を提供する。
 */
@Deprecated
public enum InstructorUtil {
    ;

    /**
     * Draws the text every 50 pixels across and every 20 pixels down, starting at 50. The colour
     * at each point comes from hash, and the alpha of 12 keeps the text faint. The controller's
     * previous colour is restored in finally, even if drawing fails.
     */
    static final Callback<CanvasController, ?> ADD_WATERMARK = new Callback<CanvasController, Void>() {
        @Override
        public Void execute(CanvasController controller) {
            CanvasConfig conf = controller.getConfig();
            Color current = controller.getColor();
            try {
                for (int x = 50; x < conf.width; x += 50) {
                    for (int y = 50; y < conf.height; y += 20) {
                        // The & is applied before the |, so each channel is 0x80 | (hash & 0xff),
                        // which lies between 128 and 255. For x = 50, y = 50 and seed 31, hash
                        // gives 1600 * 31 = 49600, whose low byte is 192, so red is 192.
                        Color color = new Color(0x80 | this.hash(x, y, 31) & 0xff, 0x80 | this.hash(x, y, 51) & 0xff,
                                0x80 | this.hash(x, y, 47) & 0xff, 12);
                        controller.setColor(color);
                        controller.drawString(x, y, "SAMPLE", HorizontalAlignment.CENTER);
                    }
                }
            } finally {
                controller.setColor(current);
            }
            return null;
        }

        private int hash(int a, int b, int seed) {
            return (a + b * seed) * seed;
        }
    };

    /**
     * 現在操作対象となっている{@link Canvas}オブジェクトの内容をPNG画像ファイルに、
     * {@link Spreadsheet}オブジェクトの内容をCSJLファイルに、それぞれ自動的な名前付けを
     * おこなって保存する。
     */
    public static void save() {
        save("");
    }

    /**
     * 現在操作対象となっている{@link Canvas}オブジェクトの内容をPNG画像ファイルに、
     * {@link Spreadsheet}オブジェクトの内容をCSJLファイルに、それぞれ自動的な名前付け及
     * び設定した接尾ファイル名を用いて保存する。
     * 
     * @param suffix
     *            自動生成されるファイル名の後ろにつける文字列（拡張子は除く）
     */
    public static void save(String suffix) {
        // The canvas and spreadsheet saves are tried separately. An IllegalStateException from the
        // canvas only prints a notice, and the spreadsheet save is still attempted.
        try {
            Canvas.$(InstructorUtil.ADD_WATERMARK);
            Canvas.$(saveTo("instructor", suffix + ".png"));
        } catch (IllegalStateException e) {
            System.out.println("Canvas is not used..");
        }
        try {
            Spreadsheet.$(saveTo("instructor", suffix + ".txt"));
        } catch (IllegalStateException e) {
            System.out.println("Spreadsheet is not used..");
        }
    }

    /**
     * 現在操作対象となっているインスタンス（{@link welderix.Canvas Canvas}または
     * {@link welderix.Spreadsheet Spreadsheet}）の内容を保存する
     * グローバル関数オブジェクトを返す。
     * 
     * @param parent
     *            保存したいディレクトリのパス
     * @param suffix
     *            自動生成されるファイル名の後ろにつけたい文字列
     * @return 操作対象を保存する機能オブジェクト
     */
    public static Callback<PersistentControllerApi, Void> saveTo(String parent, String suffix) {
        if (parent == null) {
            throw new IllegalArgumentException("parentPath is null");
        }
        if (suffix == null) {
            throw new IllegalArgumentException("extension is null");
        }
        // The directory is created if missing. If the path still is not a directory afterwards,
        // for instance because a plain file has that name, an AssertionError is thrown.
        File folder = new File(parent);
        if (folder.exists() == false) {
            folder.mkdirs();
        }
        if (folder.isDirectory() == false) {
            throw new AssertionError(folder.toString());
        }
        String name = computeName(suffix);
        // The file is fixed when saveTo is called, so the returned callback always writes to that
        // one file. An IOException while saving is rethrown as an AssertionError.
        final File file = new File(folder, name);
        return new Callback<PersistentControllerApi, Void>() {
            @Override
            public Void execute(PersistentControllerApi controller) {
                try {
                    controller.save(file);
                    System.out.printf("%s created%n", file);
                    return null;
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /**
     * Walks the current stack from the innermost frame outwards. It skips java., javax. and sun.
     * classes, which also drops the Thread.getStackTrace frame itself, and it skips this class.
     * The first other class name becomes the prefix. With a caller app.Main and the suffix ".png",
     * the name is app.Main.png. If every frame is skipped, IllegalStateException is thrown.
     */
    private static String computeName(String suffix) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String prefix = null;
        Cursor: for (StackTraceElement element : trace) {
            String className = element.getClassName();
            if (className.startsWith("java.")) {
                continue Cursor;
            }
            if (className.startsWith("javax.")) {
                continue Cursor;
            }
            if (className.startsWith("sun.")) {
                continue Cursor;
            }
            if (className.equals(InstructorUtil.class.getName())) {
                continue Cursor;
            }
            prefix = className;
            break;
        }
        if (prefix == null) {
            throw new IllegalStateException();
        }
        return prefix + suffix;
    }
}
