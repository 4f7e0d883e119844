/*
 * Drives the static Canvas API on one shared window, with the methods run in name order. The steps
 * are: errors before and after show, drawing and saving PNG and JPEG files with pixel checks,
 * on-screen checks through Robot, a click and a countdown, the menus, and RGB string parsing. Each
 * step relies on state left by earlier ones, such as the 200x150 window opened in
 * a_misuseGivesReadableErrors.
 */
package welderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * 学生のプログラムと同じ呼び出し方で Canvas を使う。1つの JVM で1つのウィンドウなので、メソッドは名前順に動く。
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CanvasTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void a_misuseGivesReadableErrors() {
        try {
            // Drawing before show fails, and the first frame of the trace must be this test method
            // rather than library code.
            Canvas.drawLine(0, 0, 10, 10);
            fail();
        } catch (RuntimeException e) {
            assertEquals("ウィンドウが表示されていません。先に Canvas.show() を呼び出してください。", e.toString());
            // 学生の行から始まるスタックトレース
            assertEquals("a_misuseGivesReadableErrors", e.getStackTrace()[0].getMethodName());
        }
        // This window stays open for every later method.
        Canvas.show(200, 150);
        try {
            Canvas.show();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("ウィンドウは既に表示されています"));
        }
        try {
            // 256 is one past the largest allowed channel value.
            Canvas.setColor(0, 256, 0);
            fail();
        } catch (RuntimeException e) {
            assertEquals("緑の値は0から255までの整数で指定してください (指定された値: 256)", e.getMessage());
        }
    }

    @Test
    public void b_drawsAndSavesPng() throws Exception {
        Canvas.setColor(255, 0, 0);
        Canvas.fillRect(10, 10, 20, 20);
        // Half-transparent blue over the red square: alpha 128 of 255 leaves 127 of the red and
        // adds 128 of blue, hence (127, 0, 128) at (20, 20).
        Canvas.setColor(0, 0, 255, 128);
        Canvas.fillOval(10, 10, 20, 20);
        Canvas.setColor(0, 0, 0);
        Canvas.drawLine(0, 50, 199, 50);
        Canvas.drawRect(40, 10, 20, 20);
        Canvas.drawOval(70, 10, 20, 20);
        Canvas.drawPoint(100, 10);
        // Auto repaint is off while the three strings are drawn; forceRepaint brings the screen up
        // to date before it is turned back on.
        Canvas.disableAutoRepaint();
        Canvas.drawStringRight(100, 80, "WWW");
        Canvas.drawStringLeft(100, 100, "WWW");
        Canvas.drawStringCenter(100, 120, "WWW");
        Canvas.forceRepaint();
        Canvas.enableAutoRepaint();
        File file = tmp.newFile("out.png");
        Canvas.save(file);

        BufferedImage image = ImageIO.read(file);
        assertEquals(200, image.getWidth());
        assertEquals(150, image.getHeight());
        assertEquals(new Color(255, 0, 0), new Color(image.getRGB(11, 11)));
        assertEquals(new Color(127, 0, 128), new Color(image.getRGB(20, 20)));
        assertEquals(Color.BLACK, new Color(image.getRGB(40, 20)));
        assertEquals(Color.BLACK, new Color(image.getRGB(100, 10)));
        // (101, 11) is diagonally next to the single point at (100, 10) and must stay white.
        assertEquals(Color.WHITE, new Color(image.getRGB(101, 11)));
        // 右寄せは x より左、左寄せは x より右、中央寄せは x の両側に描かれる
        assertEquals("L", inkSides(image, 70, 80));
        assertEquals("R", inkSides(image, 90, 100));
        assertEquals("LR", inkSides(image, 110, 120));
        // jpg は透明度を持てないので、透明度を除いた絵が書かれる
        File jpg = tmp.newFile("out.jpg");
        Canvas.save(jpg);
        BufferedImage jpeg = ImageIO.read(jpg);
        assertEquals(200, jpeg.getWidth());
        assertEquals(150, jpeg.getHeight());
        Color red = new Color(jpeg.getRGB(12, 12));
        // JPEG is lossy, so the red is checked within ranges instead of exactly.
        assertTrue(red.toString(), red.getRed() > 200 && red.getGreen() < 50 && red.getBlue() < 50);

        // 自動再描画が有効なので、消去も画面にすぐ反映される
        Robot robot = new Robot();
        // Robot reads real screen pixels at the drawing component's screen position, so the 500 ms
        // delays give the window time to paint.
        java.awt.Point origin = Gui.find(JScrollPane.class).getViewport().getView().getLocationOnScreen();
        robot.delay(500);
        assertEquals(new Color(255, 0, 0), robot.getPixelColor(origin.x + 11, origin.y + 11));
        Canvas.clear();
        robot.delay(500);
        assertEquals(Color.WHITE, robot.getPixelColor(origin.x + 11, origin.y + 11));
        Canvas.save(file);
        // After clear, the saved file is white at (11, 11) too, not only the screen.
        assertEquals(Color.WHITE, new Color(ImageIO.read(file).getRGB(11, 11)));
    }

    /**
     * Looks at columns 0-99 and 100-199 and reports L, R or both when any non-white pixel lies in
     * rows top to bottom-1. For example, "WWW" right-aligned at x=100 in rows 70-79 yields "L".
     */
    private static String inkSides(BufferedImage image, int top, int bottom) {
        String sides = "";
        for (int[] range : new int[][] { { 0, 100 }, { 100, 200 } }) {
            boolean ink = false;
            for (int x = range[0]; x < range[1]; x++) {
                for (int y = top; y < bottom; y++) {
                    ink |= image.getRGB(x, y) != Color.WHITE.getRGB();
                }
            }
            sides += ink ? (range[0] == 0 ? "L" : "R") : "";
        }
        return sides;
    }

    @Test(timeout = 60000)
    public void c_waitsForClickAndCountdown() throws Exception {
        Component canvas = Gui.find(JScrollPane.class).getViewport().getView();
        Gui.click(canvas, 30, 40, () -> {
            Canvas.waitForPoint("クリックしてください");
            return null;
        });
        // The click at (30, 40) must be reported back unchanged by getPointedX and getPointedY.
        assertEquals(30, Canvas.getPointedX());
        assertEquals(40, Canvas.getPointedY());
        long start = System.currentTimeMillis();
        Canvas.waitForCountdown(300);
        assertTrue(System.currentTimeMillis() - start >= 300);
        // A countdown of 0 must return well within the 60 s timeout.
        Canvas.waitForCountdown(0);
    }

    @Test(timeout = 60000)
    public void d_menusSaveShowGridAndAbout() throws Exception {
        JFrame frame = Gui.find(JFrame.class);
        // The chooser is given a name without an extension, and the saved file is expected as
        // menu.png.
        File chosen = new File(tmp.getRoot(), "menu");
        Gui.choose(() -> {
            SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
            return null;
        }, chosen);
        File saved = new File(tmp.getRoot(), "menu.png");
        // The save runs later on the event thread, so this loop polls for up to 5 s (50 x 100 ms)
        // for a non-empty file.
        for (int i = 0; i < 50 && saved.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(200, ImageIO.read(saved).getWidth());

        Component canvas = Gui.find(JScrollPane.class).getViewport().getView();
        java.awt.Point origin = canvas.getLocationOnScreen();
        Robot robot = new Robot();
        assertEquals(Color.WHITE, robot.getPixelColor(origin.x + 10, origin.y + 5));
        SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(1).getItem(0).doClick());
        robot.delay(500);
        // Pixel (10, 5), white after the earlier clear, must change once the second menu's first
        // item is clicked.
        assertNotEquals(Color.WHITE, robot.getPixelColor(origin.x + 10, origin.y + 5));

        // invokeLater lets this thread go on to find the dialog even if opening it blocks the
        // event thread.
        SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(2).getItem(0).doClick());
        JDialog about = Gui.find(JDialog.class);
        assertEquals("バージョン情報(A)", about.getTitle());
        SwingUtilities.invokeAndWait(about::dispose);
    }

    @Test
    public void rgbStrings() {
        // Spaces around the numbers are accepted. Too few parts or a non-number give
        // IllegalArgumentException with the message below.
        assertEquals(new Color(255, 0, 128), Canvas.toColor(" 255, 0 ,128"));
        for (String bad : new String[] { "255,0", "a,0,0" }) {
            try {
                Canvas.toColor(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertEquals("色は「赤, 緑, 青」の形式で指定してください (指定された値: " + bad + ")", e.getMessage());
            }
        }
    }
}
