/*
 * Test helpers that locate shown Swing components and drive modal interactions from the test
 * thread. find scans every showing window's component tree on the event dispatch thread. It
 * retries every 100 ms for up to 100 rounds. choose and click first start the caller's action on a
 * new thread, which leaves the test thread free to fill in a file chooser or press the mouse while
 * that action waits. Each then collects the action's result with a timeout.
 */
package welderix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * GUI テスト用の小さな道具: 表示中の部品を探し、ファイル選択ダイアログで選び、Robot でクリックする。
 */
class Gui {

    /** 表示中のウィンドウから、指定の型の部品を探す。見つかるまで最大10秒待つ。 */
    static <T extends Component> T find(Class<T> type) throws Exception {
        // 100 rounds with a 100 ms sleep after each miss give roughly 10 seconds before the
        // AssertionError.
        for (int i = 0; i < 100; i++) {
            AtomicReference<T> found = new AtomicReference<>();
            // The window list and component tree are read on the event dispatch thread. The
            // found.get() == null check keeps the first match when several windows contain one.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && found.get() == null) {
                        found.set(search(w, type));
                    }
                }
            });
            if (found.get() != null) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError(type + " is not shown");
    }

    /**
     * Depth-first and pre-order: a matching container is returned before its children are
     * searched, and null means nothing in this subtree matched.
     */
    private static <T extends Component> T search(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = search(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 別スレッドで action を実行し、開いたファイル選択ダイアログで choice を選んで、action の結果を返す。 */
    static <T> T choose(Callable<T> action, File choice) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        // The action runs on its own thread, so if it blocks while the chooser is open, this
        // thread can still find the chooser and approve it.
        new Thread(task).start();
        JFileChooser chooser = find(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(choice);
            chooser.approveSelection();
        });
        // Waits at most 10 seconds and then throws TimeoutException. An exception thrown by the
        // action arrives wrapped in ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    /** 待機中の task が終わるまで、部品の (x, y) を Robot でクリックし続ける。 */
    static <T> T click(Component target, int x, int y, Callable<T> task) throws Exception {
        FutureTask<T> wait = new FutureTask<>(task);
        new Thread(wait).start();
        AtomicReference<Point> origin = new AtomicReference<>();
        // The screen origin is read once on the event dispatch thread, so every click assumes the
        // component has not moved since.
        SwingUtilities.invokeAndWait(() -> origin.set(target.getLocationOnScreen()));
        Robot robot = new Robot();
        // At most 50 clicks, 300 ms apart (about 15 seconds), stopping as soon as the task is
        // done. x and y are offsets from the component's top-left corner.
        for (int i = 0; i < 50 && wait.isDone() == false; i++) {
            robot.delay(300);
            robot.mouseMove(origin.get().x + x, origin.get().y + y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        // If the task is still running after the last click, this waits 5 more seconds and then
        // throws TimeoutException.
        return wait.get(5, TimeUnit.SECONDS);
    }
}
