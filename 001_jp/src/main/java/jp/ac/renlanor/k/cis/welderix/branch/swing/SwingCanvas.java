/*
 * Implements the drawing controller on a Swing window. Callers on any thread draw shapes, text and
 * loaded images into one offscreen ARGB image, and the window shows that image in a scroll pane
 * with menus and a status bar. Each drawing call locks the inner component, whose painting and
 * clearing take the same monitor, then posts a repaint to the event thread that only acts while
 * auto repaint is on. initialize must come first and builds the window on the event thread; once
 * the window closes, dispose marks the component dead and later calls fail checkAlive.
 * waitForPoint and waitForCountdown block the caller on a future registered with the blocking
 * manager.
 */
package jp.ac.renlanor.k.cis.welderix.branch.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import jp.ac.renlanor.k.cis.welderix.branch.CanvasConfig;
import jp.ac.renlanor.k.cis.welderix.branch.CanvasController;
import jp.ac.renlanor.k.cis.welderix.branch.HorizontalAlignment;
import jp.ac.renlanor.k.cis.welderix.branch.util.BlockingManager;
import jp.ac.renlanor.k.cis.welderix.branch.util.JoinFuture;

/**
 * Swingのコンポーネントを使ったおえかきチャン。
 */
public class SwingCanvas implements CanvasController {

    /**
     * Text put back into the status bar after each waitForPoint ends, whether by a click or by an
     * exception.
     */
    private static final String DEFAULT_STATUS = Messages.getString("SwingCanvas.status.default"); //$NON-NLS-1$

    /**
     * 実際のコンポーネント。
     */
    private static class CanvasComponent extends JComponent {

        /**
         * Gap in pixels between grid lines; a 25-pixel-wide image gets vertical lines at x = 0, 10
         * and 20.
         */
        private static final int GRID_SPAN = 10;

        /**
         * オフスクリーンイメージ。
         */
        final BufferedImage image;

        /**
         * リソース。
         */
        final Graphics2D graphics;

        /**
         * グリッドを表示するか否か。
         */
        volatile boolean showGrid;

        /**
         * When false, drawing calls still change the image but posted repaints do nothing until it
         * is switched on again or forceRepaint runs; volatile because it is written under the
         * caller's lock and read on the event thread.
         */
        volatile boolean autoRepaint;

        /**
         * インスタンス生成。
         * @param width 幅
         * @param height 高さ
         */
        CanvasComponent(int width, int height) {
            assert width >= 1;
            assert height >= 1;
            // A new ABGR image starts fully transparent; SwingCanvas then clears it to its white
            // background.
            this.image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
            this.graphics = image.createGraphics();
            this.showGrid = false;
            this.autoRepaint = true;
            // Swing's own back buffer is turned off; each paint copies the finished image in one
            // drawImage call.
            setDoubleBuffered(false);
            setOpaque(true);
        }

        public boolean isDisposed() {
            return this.disposed;
        }

        public void setShowGrid(boolean showGrid) {
            this.showGrid = showGrid;
        }

        public void setAutoRepaint(boolean autoRepaint) {
            this.autoRepaint = autoRepaint;
        }

        /**
         * Run on the event thread after each drawing call; the flag decides whether the change
         * reaches the screen now.
         */
        public void autoRepaint() {
            if (autoRepaint) {
                repaint();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // The scroll pane sizes its view from this, so the whole image can be reached by
            // scrolling.
            return new Dimension(image.getWidth(), image.getHeight());
        }

        public synchronized void clear() {
            // clearRect fills with the background colour of the graphics, white as set in
            // initializeInSwing, rather than making pixels transparent.
            graphics.clearRect(0, 0, image.getWidth(), image.getHeight());
        }

        @Override
        protected synchronized void paintComponent(Graphics g) {
            g.drawImage(image, 0, 0, this);
            if (showGrid) {
                paintGrid(g);
            }
        }

        /**
         * Draws on the screen graphics, not on image, so the grid never ends up in a saved file.
         */
        private void paintGrid(Graphics g) {
            assert g != null;
            int width = image.getWidth();
            int height = image.getHeight();
            Color color = g.getColor();
            try {
                // Translucent light blue, so the drawing stays visible under the lines.
                g.setColor(new Color(200, 200, 255, 128));
                for (int x = 0; x < width; x += GRID_SPAN) {
                    g.drawLine(x, 0, x, height);
                }
                for (int y = 0; y < height; y += GRID_SPAN) {
                    g.drawLine(0, y, width, y);
                }
            } finally {
                g.setColor(color);
            }
            g.setColor(color);
        }

        /**
         * Holding the component lock means no drawing or painting is in progress while the
         * graphics are released; isDisposed then makes checkAlive refuse further calls.
         */
        synchronized void dispose() {
            this.disposed = true;
            this.graphics.dispose();
        }
        private boolean disposed;
    }

    static class Filter extends FileFilter {

        static final Filter INSTANCE = new Filter();

        @Override
        public String getDescription() {
            return Messages.getString("SwingCanvas.filter.message"); //$NON-NLS-1$
        }

        @Override
        public boolean accept(File file) {
            // Directories must pass so the user can still move into them in the dialog.
            if (file.isDirectory()) {
                return true;
            }
            String name = file.getName();
            // Case-sensitive: a file named PHOTO.PNG is hidden by this filter.
            return name.endsWith(".png"); //$NON-NLS-1$
        }

        public static File addExtensionIfNot(File file) {
            assert file != null;
            // Only the last name component is checked: photo becomes photo.png, while photo.jpg
            // and .hidden are returned as they are.
            if (file.getName().lastIndexOf('.') >= 0) {
                return file;
            }
            return new File(file.getAbsolutePath() + ".png"); //$NON-NLS-1$
        }
    }

    /**
     * Holds the futures that waiting calls block on, from registration until the wait ends.
     */
    BlockingManager blocking;

    JFrame frame;
    CanvasComponent canvas;
    JLabel status;

    /**
     * Set only after the window was built, so getConfig returns null before a successful
     * initialize.
     */
    private CanvasConfig currentConfig;

    /**
     * インスタンス生成。
     */
    public SwingCanvas() {
        this.blocking = new BlockingManager();
    }

    @Override
    public void initialize(final CanvasConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null"); //$NON-NLS-1$
        }
        try {
            // Builds the window on the event thread and blocks until it is shown, so drawing calls
            // made right after initialize find canvas set.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    initializeInSwing(config.width, config.height);
                }});
        } catch (Exception e) {
            // A second initialize, an interruption and any failure inside the builder all surface
            // as IllegalStateException.
            throw new IllegalStateException(e);
        }
        this.currentConfig = config;
    }

    @Override
    public CanvasConfig getConfig() {
        return this.currentConfig;
    }

    /**
     * Synchronized on this object like checkAlive, so a caller thread sees the canvas written here
     * on the event thread.
     */
    synchronized void initializeInSwing(int width, int height) {
        // Each instance owns one window; building a second is refused.
        if (canvas != null) {
            throw new IllegalStateException();
        }
        this.canvas = new CanvasComponent(width, height);
        this.canvas.graphics.setBackground(Color.WHITE);
        this.canvas.graphics.setColor(Color.BLACK);
        this.canvas.clear();
        // Set before the frame and menus are created, so they take the platform look and feel.
        GpSwingUtil.initializeLookAndFeel();

        // アプリケーションのフレーム
        this.frame = new JFrame(Messages.getString("SwingCanvas.frame.title")); //$NON-NLS-1$
        this.frame.setJMenuBar(createMenuBar());
        this.frame.getContentPane().add(createStatusBar(), BorderLayout.SOUTH);
        this.frame.getContentPane().add(new JScrollPane(this.canvas,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS),
                BorderLayout.CENTER);

        // ウィンドウイベントの処理
        this.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Closing by the title bar or by the Exit item disposes the frame, which fires
                // this event and disposes the controller.
                dispose();
            }
        });
        // Disposing rather than exiting is what produces the windowClosed event handled above.
        this.frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // 画面に表示・開始
        this.frame.pack();
        this.frame.setVisible(true);
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        bar.add(createFileMenu());
        bar.add(createWindowMenu());
        bar.add(createHelpMenu());
        return bar;
    }

    private JMenu createFileMenu() {
        JMenu menu = new JMenu(Messages.getString("SwingCanvas.menu.file")); //$NON-NLS-1$
        menu.setMnemonic(KeyEvent.VK_F);

        JMenuItem save = new JMenuItem(Messages.getString("SwingCanvas.menu.save")); //$NON-NLS-1$
        save.setMnemonic(KeyEvent.VK_S);
        save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });

        JMenuItem exit = new JMenuItem(Messages.getString("SwingCanvas.menu.exit")); //$NON-NLS-1$
        exit.setMnemonic(KeyEvent.VK_X);
        exit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                frame.dispose();
            }
        });

        menu.add(save);
        menu.addSeparator();
        menu.add(exit);
        return menu;
    }

    private JMenu createWindowMenu() {
        JMenu menu = new JMenu(Messages.getString("SwingCanvas.menu.window")); //$NON-NLS-1$
        menu.setMnemonic(KeyEvent.VK_W);

        JCheckBoxMenuItem grid = new JCheckBoxMenuItem(Messages.getString("SwingCanvas.menu.showGrid"), false); //$NON-NLS-1$
        grid.setMnemonic(KeyEvent.VK_G);
        grid.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem check = (JCheckBoxMenuItem) e.getSource();
                boolean select = check.isSelected();
                // Only the view changes and the image keeps no grid, so the repaint is asked for
                // directly, even with auto repaint off.
                canvas.setShowGrid(select);
                canvas.repaint();
            }
        });

        menu.add(grid);
        return menu;
    }

    private JMenu createHelpMenu() {
        JMenu menu = new JMenu(Messages.getString("SwingCanvas.menu.help")); //$NON-NLS-1$
        menu.setMnemonic(KeyEvent.VK_H);

        JMenuItem about = new JMenuItem(Messages.getString("SwingCanvas.menu.about")); //$NON-NLS-1$
        about.setMnemonic(KeyEvent.VK_A);
        about.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog title is the menu item's own text.
                JOptionPane.showMessageDialog(frame,
                        Messages.getString("SwingCanvas.about.content"), //$NON-NLS-1$
                        ((JMenuItem) e.getSource()).getText(),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });

        menu.add(about);
        return menu;
    }

    private Component createStatusBar() {
        this.status = new JLabel();
        this.status.setOpaque(true);
        this.status.setText(DEFAULT_STATUS);
        return this.status;
    }

    @Override
    public void drawString(int x, int y, String string, HorizontalAlignment align) {
        if (string == null) {
            throw new IllegalArgumentException("string is null"); //$NON-NLS-1$
        }
        if (align == null) {
            throw new IllegalArgumentException("align is null"); //$NON-NLS-1$
        }
        // Checked before locking, because synchronizing on a null canvas would fail with a
        // NullPointerException instead of the liveness error.
        checkAlive();
        synchronized (canvas) {
            FontMetrics fm = canvas.graphics.getFontMetrics();
            Rectangle2D bounds = fm.getStringBounds(string, canvas.graphics);
            // align.ratio moves the start left by that share of the text width: with ratio 0.5 and
            // a 40-pixel string, x = 100 starts the text at 80. y is the baseline.
            canvas.graphics.drawString(string,
                    (float) (x - align.ratio * bounds.getWidth()), y);
        }
        // The repaint is posted after the lock is released, so the event thread can take the lock
        // to paint.
        fire();
    }

    @Override
    public void drawShape(Shape shape) {
        if (shape == null) {
            throw new IllegalArgumentException("shape is null"); //$NON-NLS-1$
        }
        checkAlive();
        synchronized (canvas) {
            canvas.graphics.draw(shape);
        }
        fire();
    }

    @Override
    public void fillShape(Shape shape) {
        if (shape == null) {
            throw new IllegalArgumentException("shape is null"); //$NON-NLS-1$
        }
        checkAlive();
        synchronized (canvas) {
            canvas.graphics.fill(shape);
        }
        fire();
    }

    @Override
    public Color getColor() {
        checkAlive();
        synchronized (canvas) {
            return canvas.graphics.getColor();
        }
    }

    @Override
    public void setColor(Color color) {
        if (color == null) {
            throw new IllegalArgumentException("color is null"); //$NON-NLS-1$
        }
        checkAlive();
        synchronized (canvas) {
            // The colour stays on the shared graphics and applies to every later draw, fill and
            // string until changed; nothing is drawn, so no repaint is posted.
            canvas.graphics.setColor(color);
        }
    }

    @Override
    public void clear() {
        checkAlive();
        synchronized (canvas) {
            // Wipes to white, the background set at start-up, and keeps the current drawing
            // colour.
            canvas.clear();
        }
        fire();
    }

    @Override
    public void setAutoRepaint(boolean enable) {
        checkAlive();
        synchronized (canvas) {
            canvas.setAutoRepaint(enable);
        }
        // Turning it back on posts one repaint, so what was drawn while it was off shows at once.
        if (enable) {
            fire();
        }
    }

    @Override
    public void forceRepaint() {
        // Repaints on the event thread whatever the auto repaint flag says.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                canvas.repaint();
            }
        });
    }

    private void fire() {
        // Posted to the event thread because Swing components are touched there, while drawing
        // calls come from other threads.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                canvas.autoRepaint();
            }
        });
    }

    @Override
    public Point waitForPoint(final String message) throws InterruptedException {
        if (message == null) {
            throw new IllegalArgumentException("message is null"); //$NON-NLS-1$
        }
        checkAlive();

        // Runs on the event thread and waits for it, so the prompt shows before the caller blocks.
        setStatus(message);

        final JoinFuture<Point> future = JoinFuture.newInstance();
        // Registered before the listener exists, and unregistered in finally whichever way the
        // wait ends.
        blocking.register(future);
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    canvas.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mousePressed(MouseEvent e) {
                            // The listener removes itself, so only the first press after the call
                            // completes the future and later clicks do nothing.
                            canvas.removeMouseListener(this);
                            // The point is in component coordinates, which equal image coordinates
                            // because the image is painted at 0,0.
                            future.set(new Point(e.getPoint()));
                        }
                    });
                    canvas.requestFocus();
                }
            });
            // Blocks the calling thread until the press sets the future.
            return future.get();
        } finally {
            blocking.unregister(future);
            setStatus(DEFAULT_STATUS);
        }
    }

    @Override
    public void waitForCountdown(long milliseconds) throws InterruptedException {
        checkAlive();
        // JoinFuture waits without limit on a timeout of 0, so a countdown of 0 ends at once here.
        if (milliseconds == 0) {
            return;
        }
        JoinFuture<?> future = JoinFuture.newInstance();
        blocking.register(future);
        try {
            // Blocks for the given time; the timeout is the normal end of the countdown.
            future.get(milliseconds, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ok) {
            // ok
        } finally {
            blocking.unregister(future);
        }
    }

    @Override
    public void load() throws IOException, InterruptedException {
        checkAlive();
        File selected = GpSwingUtil.selectOpenFile(
                canvas,
                Messages.getString("SwingCanvas.load.message"), //$NON-NLS-1$
                Filter.INSTANCE);
        if (selected == null) {
            // A cancelled dialog is reported as InterruptedException.
            throw new InterruptedException();
        }
        load(selected);
    }

    @Override
    public void load(File source) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("source is null"); //$NON-NLS-1$
        }
        checkAlive();
        BufferedImage image = ImageIO.read(source);
        // ImageIO.read returns null when no installed reader understands the file.
        if (image == null) {
            throw new IOException(MessageFormat.format(
                    Messages.getString("SwingCanvas.error.load"), //$NON-NLS-1$
                    source.getName()));
        }
        synchronized (canvas) {
            // Drawn at the top-left over the current picture: parts beyond the canvas are cut off,
            // and transparent areas leave the old drawing visible.
            canvas.graphics.drawImage(image, 0, 0, canvas);
        }
        fire();
    }

    /**
     * Runs from the Save menu on the event thread; errors show in a dialog instead of being
     * thrown.
     */
    void save() {
        File file = GpSwingUtil.selectSaveFile(
                canvas,
                Messages.getString("SwingCanvas.save.message"), //$NON-NLS-1$
                Filter.INSTANCE);
        if (file == null) {
            return; // cancel
        }
        // A name without an extension is saved as PNG, matching the dialog's filter.
        file = Filter.addExtensionIfNot(file);
        try {
            save(file);
        } catch (IOException e) {
            String message = MessageFormat.format(
                    Messages.getString("SwingCanvas.error.save"), //$NON-NLS-1$
                    file.toString());
            if (e.getMessage() != null) {
                // When the exception has its own message, the dialog shows that text and the
                // exception class name.
                message = MessageFormat.format("{0} ({1})", e.getMessage(), e.getClass().getName()); //$NON-NLS-1$
            }
            JOptionPane.showMessageDialog(frame, message);
        }
    }

    @Override
    public void save(File destination) throws IOException {
        if (destination == null) {
            throw new IllegalArgumentException("destination is null"); //$NON-NLS-1$
        }
        checkAlive();
        String suffix = getSuffix(destination);
        // A name such as photo or photo. gives an empty suffix and is refused before any writer is
        // asked.
        if (suffix.isEmpty()) {
            throw new IOException(MessageFormat.format(
                    Messages.getString("SwingCanvas.error.unknownFormat"), //$NON-NLS-1$
                    destination.getName()));
        }
        // The suffix picks the format: photo.jpg looks for a writer registered for jpg, and a
        // suffix no installed writer knows is refused.
        if (!ImageIO.getImageWritersBySuffix(suffix).hasNext()) {
            throw new IOException(MessageFormat.format(
                    Messages.getString("SwingCanvas.error.unknownFormat"), //$NON-NLS-1$
                    destination.getName()));
        }
        // The component lock keeps drawing calls and painting out while the file is written.
        synchronized (canvas) {
            // A writer that refuses an image with alpha (jpg, bmp) gets the picture without it.
            if (!ImageIO.write(canvas.image, suffix, destination)) {
                // The copy has the same size; drawImage converts each pixel into the format
                // without alpha.
                BufferedImage opaque = new BufferedImage(
                        canvas.image.getWidth(), canvas.image.getHeight(), BufferedImage.TYPE_INT_RGB);
                opaque.createGraphics().drawImage(canvas.image, 0, 0, null);
                ImageIO.write(opaque, suffix, destination);
            }
        }
    }

    private String getSuffix(File file) {
        assert file != null;
        String name = file.getName();
        int index = name.lastIndexOf('.');
        if (index < 0) {
            return ""; //$NON-NLS-1$
        }
        // Text after the last dot, so a.b.png gives png and photo. gives an empty suffix.
        return name.substring(index + 1);
    }

    /**
     * Synchronized on this object, the lock initializeInSwing holds while it sets canvas.
     */
    private synchronized void checkAlive() {
        if (canvas == null || canvas.isDisposed()) {
            throw new IllegalStateException(Messages.getString("SwingCanvas.error.notAlive")); //$NON-NLS-1$
        }
    }

    private void setStatus(final String message) {
        try {
            // Failures are ignored. Only the status text is lost; an interruption is kept for the
            // wait that follows.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    status.setText(message);
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignore) {
            // ignore
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Runs dispose when the object is collected without an explicit call.
            dispose();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void dispose() {
        // Nothing to release if initialize never built the window.
        if (canvas == null) {
            return;
        }
        synchronized(canvas) {
            // The blocking manager and the component are both disposed under the component lock,
            // so no drawing or painting runs between the two steps.
            blocking.dispose();
            canvas.dispose();
        }
    }
}
