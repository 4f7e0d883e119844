/*
 * Shows the canvas window and, after half a second, closes it from another thread while the main
 * thread is in waitForCountdown. The wait must end with Exit, whose trace starts in this test
 * method. A later waitForPoint then fails because the window is already closed.
 */
package welderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * 待機中にウィンドウを閉じると、プログラムは Exit で終わる。
 */
public class CanvasExitTest {

    @Test(timeout = 30000)
    public void closingTheWindowDuringAWaitEndsTheProgram() throws Exception {
        Canvas.show();
        JFrame frame = Gui.find(JFrame.class);
        new Thread(() -> {
            try {
                Thread.sleep(500);
                // The closing event is dispatched on the event dispatch thread, as Swing requires.
                SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        try {
            Canvas.waitForCountdown(20000);
            fail();
        } catch (Exit e) {
            assertEquals("ウィンドウが閉じられたため、プログラムを終了しました", e.toString());
            assertEquals("closingTheWindowDuringAWaitEndsTheProgram", e.getStackTrace()[0].getMethodName());
        }
        try {
            Canvas.waitForPoint("クリックしてください");
            fail();
        } catch (RuntimeException e) {
            assertEquals("ウィンドウは既に閉じられています", e.getMessage());
        }
    }
}
