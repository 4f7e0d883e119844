/*
 * Static facade over one CanvasController window. show creates and initializes the controller, and
 * each other public method checks that it exists before forwarding drawing, color, repaint, input
 * or file requests to it. Shapes are built here as java.awt.geom objects and handed to the
 * controller to outline or fill. Two static fields hold shared state, the controller and the last
 * clicked point, so show must run before anything else and waitForPoint must succeed before the
 * pointed coordinates can be read. Failures go through UTIL.smartify, and interruptions during
 * waits go through UTIL.exit.
 */
package welderix;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.MessageFormat;

import jp.ac.renlanor.k.cis.welderix.branch.CanvasConfig;
import jp.ac.renlanor.k.cis.welderix.branch.CanvasController;
import jp.ac.renlanor.k.cis.welderix.branch.HorizontalAlignment;

/**
 * 図形描画を行うウィンドウを表します。 このクラスでは、直線や円などの単純な図形を描くことができます。
 */
public class Canvas {
    /** 色の強弱を表す値の下限を表す定数です。 */
    private static final int COLOR_MIN = 0;
    /** 色の強弱を表す値の上限を表す定数です。 */
    private static final int COLOR_MAX = 255;
    /** ユーティリティ */
    private static final WeldeRixCore UTIL = new WeldeRixCore(Canvas.class);
    /** ウィンドウを制御するコントローラです。 */
    private static CanvasController controller;
    /** 最後のユーザー指定座標を表します。 */
    private static Point lastSelection;

    /**
     * ウィンドウを表示します。
     */
    public static void show() {
        // The default size is 500 by 500, and the same checks as show(int, int) apply, so a second
        // call still fails.
        show(500, 500);
    }

    /**
     * ウィンドウを表示します。
     * 
     * @param width
     *            ウィンドウの幅
     * @param height
     *            ウィンドウの高さ
     */
    public static void show(int width, int height) {
        try {
            // controller is static and is assigned only below, so once a window exists every later
            // show call throws, even with valid sizes.
            if (controller != null) {
                throw new IllegalStateException(Messages.getString("Canvas.error.alreadyExists")); //$NON-NLS-1$
            }
            // Zero or negative sizes are rejected before the controller is created, so controller
            // stays null and show can be called again.
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException(MessageFormat.format(Messages.getString("Canvas.error.invalidSize"), //$NON-NLS-1$
                        Canvas.class.getSimpleName(), "show", width, height)); //$NON-NLS-1$
            }
            // controller is assigned before initialize runs; if initialize throws, controller
            // stays non-null and later show calls report that the window already exists.
            controller = UTIL.createApi(CanvasController.class);
            CanvasConfig config = new CanvasConfig(width, height);
            controller.initialize(config);
        } catch (Exception e) {
            // Every exception, including the two thrown above, is passed to UTIL.smartify, and
            // whatever that returns is thrown.
            throw UTIL.smartify(e);
        }
    }

    /**
     * 左寄せで文字列の表示を行います。
     * 
     * @param x
     *            左寄せ開始位置のX座標
     * @param y
     *            左寄せ開始位置のY座標
     * @param string
     *            描画したい文字列
     */
    public static void drawString(double x, double y, Object string) {
        // Without an alignment argument, text is drawn left-aligned.
        drawStringLeft(x, y, string);
    }

    /**
     * 左寄せで文字列の表示を行います。
     * 
     * @param x
     *            左寄せ開始位置のX座標
     * @param y
     *            左寄せ開始位置のY座標
     * @param string
     *            描画したい文字列
     */
    public static void drawStringLeft(double x, double y, Object string) {
        drawString(x, y, string, HorizontalAlignment.LEFT);
    }

    /**
     * 右寄せで文字列の表示を行います。
     * 
     * @param x
     *            右寄せ開始位置のX座標
     * @param y
     *            右寄せ開始位置のY座標
     * @param string
     *            描画したい文字列
     */
    public static void drawStringRight(double x, double y, Object string) {
        drawString(x, y, string, HorizontalAlignment.RIGHT);
    }

    /**
     * 中央寄せで文字列の表示を行います。
     * 
     * @param x
     *            中央寄せ開始位置のX座標
     * @param y
     *            中央寄せ開始位置のY座標
     * @param string
     *            描画したい文字列
     */
    public static void drawStringCenter(double x, double y, Object string) {
        drawString(x, y, string, HorizontalAlignment.CENTER);
    }

    /**
     * 指定された寄せ方で文字列の表示を行います。
     * 
     * @param x
     *            文字列の表示開始位置のX座標
     * @param y
     *            文字列の表示開始位置のY座標
     */
    private static void drawString(double x, double y, Object string, HorizontalAlignment align) {
        // Only the three public alignment wrappers call this method, and each passes a constant
        // alignment.
        assert align != null;
        try {
            // The missing-window check runs before the null check, so without show a null string
            // still reports the window error.
            checkShown();
            checkNotNull(string, "string"); //$NON-NLS-1$
            // The int casts truncate toward zero, so 10.9 becomes 10 and -0.5 becomes 0;
            // String.valueOf turns any object, such as the Integer 42, into its text.
            controller.drawString((int) x, (int) y, String.valueOf(string), align);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * このウィンドウ上に線を描画します。
     * 
     * @param startX
     *            始点のX座標
     * @param startY
     *            始点のY座標
     * @param endX
     *            終点のX座標
     * @param endY
     *            終点のY座標
     * @description-ja 始点(<I>startX</I>, <I>startY</I>)から、終点(<I>endX</I>, <I>endY</I>)への直線を描画します。
     * @description-en Draws a line from point(<I>startX</I>, <I>startY</I>) to point(<I>endX</I>,
     *                 <I>endY</I>).
     * @example-code
     *              <jp.ac.renlanor.k.cis.welderix.model.Code statement="Canvas.drawLine(10, 10, 100, 100);"
     *              />
     */
    public static void drawLine(double startX, double startY, double endX, double endY) {
        try {
            checkShown();
            // Shape coordinates keep double precision, unlike the int casts used for text.
            Shape shape = new Line2D.Double(startX, startY, endX, endY);
            controller.drawShape(shape);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * このウィンドウ上に四角形を描画します。
     * 
     * @param x
     *            四角形の左上頂点のX座標
     * @param y
     *            四角形の左上頂点のY座標
     * @param width
     *            四角形の横幅
     * @param height
     *            四角形の縦幅
     */
    public static void drawRect(double x, double y, double width, double height) {
        try {
            checkShown();
            Shape shape = new Rectangle2D.Double(x, y, width, height);
            controller.drawShape(shape);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * このウィンドウ上に楕円を描画します。
     * 
     * @param x
     *            楕円の外接四角形の左上隅のX座標
     * @param y
     *            楕円の外接四角形の左上隅のY座標
     * @param width
     *            楕円の外接四角形の横幅
     * @param height
     *            楕円の外接四角形の縦幅
     */
    public static void drawOval(double x, double y, double width, double height) {
        try {
            checkShown();
            Shape shape = new Ellipse2D.Double(x, y, width, height);
            controller.drawShape(shape);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * このウィンドウ上に点を描画します。
     * 
     * @param x
     *            左上隅のX座標
     * @param y
     *            左上隅のY座標
     */
    public static void drawPoint(double x, double y) {
        // A point is a filled 1 by 1 rectangle with its corner at (x, y), so it takes the current
        // color like the other fills.
        fillRect(x, y, 1, 1);
    }

    /**
     * このウィンドウ上に四角形を描画します。 また、 四角形の内側の領域は、現在のウィンドウの色で塗りつぶされます。
     * 
     * @param x
     *            四角形の左上頂点のX座標
     * @param y
     *            四角形の左上頂点のY座標
     * @param width
     *            四角形の横幅
     * @param height
     *            四角形の縦幅
     */
    public static void fillRect(double x, double y, double width, double height) {
        try {
            checkShown();
            Shape shape = new Rectangle2D.Double(x, y, width, height);
            // This is the same rectangle as drawRect, but it goes to fillShape instead of
            // drawShape.
            controller.fillShape(shape);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * このウィンドウ上に楕円を描画します。
     * 
     * @param x
     *            楕円の外接四角形の左上隅のX座標
     * @param y
     *            楕円の外接四角形の左上隅のY座標
     * @param width
     *            楕円の外接四角形の横幅
     * @param height
     *            楕円の外接四角形の縦幅
     */
    public static void fillOval(double x, double y, double width, double height) {
        try {
            checkShown();
            Shape shape = new Ellipse2D.Double(x, y, width, height);
            controller.fillShape(shape);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * このウィンドウ上に描かれた全ての図形を消去します。
     */
    public static void clear() {
        try {
            checkShown();
            controller.clear();
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * 画面の自動更新を有効にします。 有効にすると、画面に描かれた図形はすぐに反映されます。
     */
    public static void enableAutoRepaint() {
        try {
            checkShown();
            controller.setAutoRepaint(true);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * 画面の自動更新を無効にします。 無効にすると、画面に描かれた図形は、{@link #forceRepaint()}
     * が呼び出されたときのみ更新されます。
     */
    public static void disableAutoRepaint() {
        try {
            checkShown();
            // This only changes the controller flag; later draw calls then depend on forceRepaint
            // to become visible.
            controller.setAutoRepaint(false);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /** 指定された描画情報に従ってウィンドウを強制的に再描画します。 */
    public static void forceRepaint() {
        try {
            checkShown();
            controller.forceRepaint();
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * ウィンドウの色を変更します。
     * <p>
     * ウィンドウの色は、{@link #drawRect drawRect()}や{@link #drawPoint
     * drawPoint()}などのメソッドによって次のオブジェクトを描画する際に反映されます。
     * </p>
     * 
     * @param red
     *            赤の輝度を 0から255までの整数で指定します。
     * @param green
     *            緑の輝度を 0から255までの整数で指定します。
     * @param blue
     *            青の輝度を 0から255までの整数で指定します。
     */
    public static void setColor(int red, int green, int blue) {
        try {
            checkShown();
            // Passing COLOR_MAX as alpha makes the color fully opaque; a component outside 0 to
            // 255 raises IllegalArgumentException inside toColor.
            Color color = toColor(red, green, blue, COLOR_MAX);
            controller.setColor(color);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * カンマ区切りのRGB文字列でウィンドウの色を変更します。
     * 
     * @param rgb
     *            「赤, 緑, 青」形式の文字列
     */
    @Deprecated
    static void setColor(String rgb) {
        try {
            checkShown();
            checkNotNull(rgb, "rgb"); //$NON-NLS-1$
            // The text is parsed into an opaque color by toColor(String), which also range-checks
            // each part.
            Color color = toColor(rgb);
            controller.setColor(color);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * Works like the three-argument form but takes an explicit alpha from 0 to 255, where 0 is
     * fully transparent and 255 is opaque in java.awt.Color.
     */
    public static void setColor(int red, int green, int blue, int alpha) {
        try {
            checkShown();
            Color color = toColor(red, green, blue, alpha);
            controller.setColor(color);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    static Color toColor(int red, int green, int blue, int alpha) {
        // Components are checked in red, green, blue, alpha order, so only the first bad one is
        // reported; for example (300, -1, 0, 255) fails on red.
        checkColorComponent(red, Messages.getString("Canvas.name.red")); //$NON-NLS-1$
        checkColorComponent(green, Messages.getString("Canvas.name.green")); //$NON-NLS-1$
        checkColorComponent(blue, Messages.getString("Canvas.name.blue")); //$NON-NLS-1$
        checkColorComponent(alpha, Messages.getString("Canvas.name.alpha")); //$NON-NLS-1$
        return new Color(red, green, blue, alpha);
    }

    static Color toColor(String rgb) {
        assert rgb != null;
        // String.split drops trailing empty strings, so "1,2,3," still gives three parts and is
        // accepted, while "1,2" gives two and is rejected.
        String[] components = rgb.split(","); //$NON-NLS-1$
        if (components.length != 3) {
            throw new IllegalArgumentException(MessageFormat.format(
                    Messages.getString("Canvas.error.invalidRGB"), //$NON-NLS-1$
                    Messages.getString("Canvas.name.red"), //$NON-NLS-1$
                    Messages.getString("Canvas.name.green"), //$NON-NLS-1$
                    Messages.getString("Canvas.name.blue"), //$NON-NLS-1$
                    rgb));
        }
        int r;
        int g;
        int b;
        try {
            // Each part is trimmed first, so " 255, 128 ,0" parses to 255, 128 and 0; a non-number
            // such as "x" lands in the catch below.
            r = Integer.parseInt(components[0].trim());
            g = Integer.parseInt(components[1].trim());
            b = Integer.parseInt(components[2].trim());
        } catch (NumberFormatException e) {
            // A parse failure gets the same message as a wrong part count.
            throw new IllegalArgumentException(MessageFormat.format(
                    Messages.getString("Canvas.error.invalidRGB"), //$NON-NLS-1$
                    Messages.getString("Canvas.name.red"), //$NON-NLS-1$
                    Messages.getString("Canvas.name.green"), //$NON-NLS-1$
                    Messages.getString("Canvas.name.blue"), //$NON-NLS-1$
                    rgb));
        }
        // Range checks happen only here, so "256,0,0" parses successfully and then fails in
        // checkColorComponent.
        return toColor(r, g, b, COLOR_MAX);
    }

    /**
     * valueの値がCOLOR_MIN以上でCOLOR_MAX以下であることを確認します。 違反する場合、
     * IllegalArgumentExceptionを投げます。
     * 
     * @param value
     *            確認したい値です。
     * @param name
     *            値の名前です。このメソッドのエラーメッセージに利用されます。
     */
    private static void checkColorComponent(int value, String name) {
        // Both bounds are inclusive: 0 and 255 pass, while -1 and 256 fail.
        if (COLOR_MIN <= value && value <= COLOR_MAX) {
            return;
        }

        // The message receives the localized component name and the rejected value.
        throw new IllegalArgumentException(MessageFormat.format(
                Messages.getString("Canvas.error.invalidColorDepth"), //$NON-NLS-1$
                name, value));
    }

    /**
     * ユーザーにクリックさせます。
     * 
     * @param message
     *            クリックを促すメッセージ
     */
    public static void waitForPoint(String message) {
        try {
            checkShown();
            checkNotNull(message, "message"); //$NON-NLS-1$
            // The controller call blocks until the user clicks; an InterruptedException goes to
            // UTIL.exit instead of smartify.
            Point location = controller.waitForPoint(message);
            // A copy of the Point is stored, so later changes to the controller's object do not
            // move the remembered click.
            lastSelection = new Point(location);
        } catch (InterruptedException e) {
            throw UTIL.exit(e);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * 最後にwaitForPoint({@link #waitForPoint(String)})を呼び出したときの、クリック位置のx 座標を返します。
     * 
     * @return waitForPointを呼び出したときの、クリック位置のx 座標
     */
    public static int getPointedX() {
        // Both coordinate getters read through getLastPoint, so they report the same stored click.
        return getLastPoint().x;
    }

    /**
     * 最後にwaitForPoint({@link #waitForPoint(String)})を呼び出したときの、クリック位置のy 座標を返します。
     * 
     * @return waitForPointを呼び出したときの、クリック位置のy 座標
     */
    public static int getPointedY() {
        return getLastPoint().y;
    }

    /**
     * 最後にwaitForPoint({@link #waitForPoint(String)})を呼び出したときの、クリック位置を返します。
     * 
     * @return waitForPointを呼び出したときの、クリック位置の座標
     */
    private static Point getLastPoint() {
        try {
            checkShown();
            Point selection = lastSelection;
            // lastSelection is null until a waitForPoint call succeeds; a failed or interrupted
            // wait leaves the previous click in place.
            if (selection == null) {
                throw new IllegalStateException(MessageFormat.format(
                        Messages.getString("Canvas.error.notYetPointed"), //$NON-NLS-1$
                        "waitForPoint")); //$NON-NLS-1$
            }
            return selection;
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * 指定した時間が経過するまで、プログラムの実行を待機します。
     * 
     * @param milliseconds
     *            待機する時間(単位:ミリ秒)
     */
    public static void waitForCountdown(int milliseconds) {
        try {
            checkShown();
            // milliseconds is passed on unchanged; this class does no range check.
            controller.waitForCountdown(milliseconds);
        } catch (InterruptedException e) {
            throw UTIL.exit(e);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * キャンバスの内容を読み込みます。
     */
    @Deprecated
    static void load() {
        try {
            checkShown();
            controller.load();
        } catch (InterruptedException e) {
            throw UTIL.exit(e);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * 指定したファイルにキャンバスの内容を書き込みます。
     * 
     * @param file
     *            保存するファイル
     */
    public static void save(File file) {
        try {
            checkShown();
            checkNotNull(file, "file"); //$NON-NLS-1$
            // The file argument is null-checked before the controller sees it.
            controller.save(file);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    @Deprecated
    public static <R> R $(Callback<? super CanvasController, R> callback) {
        // Unlike the other operations, this method has no try block, so its exceptions and the
        // callback's exceptions are not passed through smartify.
        if (callback == null) {
            throw new IllegalArgumentException("callback is null"); //$NON-NLS-1$
        }
        checkShown();
        // The callback gets the live controller, and its result is returned as is.
        return callback.execute(controller);
    }

    /** コントローラオブジェクトが生成済みかどうかを確認します。 まだ生成されていない場合は、例外をスローします。 */
    private static void checkShown() {
        // Every public operation except show calls this check first.
        if (controller == null) {
            throw new IllegalStateException(Messages.getString("Canvas.error.notShown")); //$NON-NLS-1$
        }
    }

    private static void checkNotNull(Object argument, String name) {
        if (argument == null) {
            // The message is formatted with the argument name given by the caller.
            throw new IllegalArgumentException(MessageFormat.format(Messages
                    .getString("Canvas.error.nullArgument"), name)); //$NON-NLS-1$
        }
    }

    /** このクラスのオブジェクト化は許可しません */
    private Canvas() {
        // Throwing here also stops instances created through reflection, since nothing in this
        // class calls the private constructor.
        throw new AssertionError();
    }
}
