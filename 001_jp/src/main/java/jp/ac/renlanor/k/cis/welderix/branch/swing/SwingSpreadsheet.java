/*
 * Implements the spreadsheet controller on a Swing window: initialize builds a sparse table model,
 * then creates the frame, menus, status bar and table on the event thread. Caller threads read and
 * write the synchronized model directly, and each change then queues a table event with
 * invokeLater, so that repainting happens on the event thread. waitForSelect blocks its caller on
 * a JoinFuture until the user clicks a cell, and registers that future with the BlockingManager so
 * that closing the window or calling dispose can release the wait. Load and save pass UTF-8 text
 * through CsjlDriver. initialize must run once before any other operation, and dispose ends the
 * instance.
 */
package jp.ac.renlanor.k.cis.welderix.branch.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import jp.ac.renlanor.k.cis.welderix.branch.CellLocation;
import jp.ac.renlanor.k.cis.welderix.branch.CellValue;
import jp.ac.renlanor.k.cis.welderix.branch.RowValue;
import jp.ac.renlanor.k.cis.welderix.branch.SpreadsheetConfig;
import jp.ac.renlanor.k.cis.welderix.branch.SpreadsheetController;
import jp.ac.renlanor.k.cis.welderix.branch.util.BlockingManager;
import jp.ac.renlanor.k.cis.welderix.branch.util.CsjlDriver;
import jp.ac.renlanor.k.cis.welderix.branch.util.JoinFuture;

/**
 * Spreadsheet controller based on Swing.
 */
public class SwingSpreadsheet implements SpreadsheetController {

    /**
     * Both load and save use this charset, so a file written here is read back with the same
     * encoding.
     */
    private static final Charset ENCODING = Charset.forName("UTF-8");

    /**
     * Restored after every waitForSelect ends, whether it returns, throws or is interrupted.
     */
    private static final String DEFAULT_STATUS = Messages.getString("SwingSpreadsheet.status.default");

    /**
     * Null before initialize and after dispose; checkAlive treats null as disposed. Caller threads
     * and the event thread both use it, and each model method synchronizes on the model itself.
     */
    volatile SpreadsheetModel model;

    /**
     * Stays null until initializeInSwingThread runs on the event thread, as do the table, status
     * label and renderer below.
     */
    JFrame frame;

    JTable table;

    JLabel status;

    /**
     * One instance draws every cell, because each column reports CellValue as its class; the
     * Window menu switches its literal mode.
     */
    SpreadsheetRenderer renderer;

    /*package*/BlockingManager blocking = new BlockingManager();

    /**
     * Assigned only after the window has been built, so getConfig returns null until initialize
     * has finished.
     */
    private SpreadsheetConfig currentConfig;

    /**
     * Creates a new instance.
     */
    public SwingSpreadsheet() {
        // No model or window exists yet; everything is built in initialize.
        return;
    }

    /**
     * Synchronized with dispose and checkAlive. A second call throws IllegalStateException because
     * the model is already set. invokeAndWait blocks until the window is visible, and any checked
     * failure from it, including interruption, is rethrown as IllegalStateException. The config
     * must give at least one row and one column, as the model's assertions require.
     */
    @Override
    public synchronized void initialize(SpreadsheetConfig config) {
        if (this.model != null)
            throw new IllegalStateException();
        this.model = new SpreadsheetModel(config.rowCount, config.columnCount);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    initializeInSwingThread();
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        this.currentConfig = config;
        return;
    }

    @Override
    public SpreadsheetConfig getConfig() {
        return this.currentConfig;
    }

    /**
     * Must run on the event thread, and after the model exists, because createTable binds the
     * JTable to it. The window listener is attached before the frame is shown, so every later
     * close releases blocked waiters.
     */
    void initializeInSwingThread() {
        GpSwingUtil.initializeLookAndFeel();
        this.frame = new JFrame(Messages.getString("SwingSpreadsheet.frame.title")); //$NON-NLS-1$
        this.frame.setJMenuBar(createMenuBar());
        this.frame.getContentPane().add(createStatusBar(), BorderLayout.SOUTH);
        this.frame.getContentPane().add(
                new JScrollPane(createTable(), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.CENTER);
        // windowClosed fires after the frame is disposed, both from the close box
        // (DISPOSE_ON_CLOSE) and from the Exit menu. It releases threads waiting in waitForSelect
        // but leaves the model in place.
        this.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                SwingSpreadsheet.this.blocking.dispose();
                return;
            }
        });
        this.frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Packing before setVisible sizes the frame to the preferred sizes of the scroll pane and
        // the status bar.
        this.frame.pack();
        this.frame.setVisible(true);
        return;
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        bar.add(createFileMenu());
        bar.add(createWindowMenu());
        bar.add(createHelpMenu());
        return bar;
    }

    private JMenu createFileMenu() {
        JMenu menu = new JMenu(Messages.getString("SwingSpreadsheet.menu.file")); //$NON-NLS-1$
        menu.setMnemonic('F');

        JMenuItem save = new JMenuItem(Messages.getString("SwingSpreadsheet.menu.save")); //$NON-NLS-1$
        save.setMnemonic('S');
        // Runs on the event thread, so the file chooser and the file write in save() both happen
        // there.
        save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
                return;
            }
        });

        JMenuItem exit = new JMenuItem(Messages.getString("SwingSpreadsheet.menu.exit")); //$NON-NLS-1$
        exit.setMnemonic('x');
        exit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingSpreadsheet.this.frame.dispose();
                return;
            }
        });

        menu.add(save);
        menu.addSeparator();
        menu.add(exit);
        return menu;
    }

    private JMenu createWindowMenu() {
        JMenu menu = new JMenu(Messages.getString("SwingSpreadsheet.menu.window")); //$NON-NLS-1$
        menu.setMnemonic('W');

        // Starts unselected, which matches the renderer's default of literal mode off.
        JCheckBoxMenuItem escape = new JCheckBoxMenuItem(Messages.getString("SwingSpreadsheet.menu.showQuotes"), false); //$NON-NLS-1$
        escape.setMnemonic('D');
        escape.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem check = (JCheckBoxMenuItem) e.getSource();
                boolean select = check.isSelected();
                SwingSpreadsheet.this.renderer.setLiteralMode(select);
                // No cell data changes here; the data-changed event only makes every cell repaint
                // in the new mode.
                SwingSpreadsheet.this.model.fireTableDataChanged();
                return;
            }
        });

        menu.add(escape);
        return menu;
    }

    private JMenu createHelpMenu() {
        JMenu menu = new JMenu(Messages.getString("SwingSpreadsheet.menu.help")); //$NON-NLS-1$
        menu.setMnemonic('H');

        JMenuItem about = new JMenuItem(Messages.getString("SwingSpreadsheet.menu.about")); //$NON-NLS-1$
        about.setMnemonic('A');
        about.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(SwingSpreadsheet.this.frame,
                        Messages.getString("SwingSpreadsheet.about.message"), //$NON-NLS-1$
                        ((JMenuItem) e.getSource()).getText(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        });

        menu.add(about);
        return menu;
    }

    private Component createStatusBar() {
        this.status = new JLabel();
        // The label is made opaque so that its background is painted behind the text.
        this.status.setOpaque(true);
        this.status.setText(DEFAULT_STATUS);
        return this.status;
    }

    /**
     * The renderer is registered for CellValue, which getColumnClass returns for every column, so
     * every cell goes through it. With both row and column selection off, JTable draws no cell as
     * selected, yet a click still moves the row and column selection models that waitForSelect
     * listens to.
     */
    private Component createTable() {
        this.table = new JTable(this.model);
        this.renderer = new SpreadsheetRenderer();
        // Replaces the default table UI so that combined rows are painted across the full width
        // after the normal cells.
        this.table.setUI(new OverlayTableUI());
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.setRowSelectionAllowed(false);
        this.table.setColumnSelectionAllowed(false);
        this.table.setDefaultRenderer(CellValue.class, this.renderer);
        this.table.setMinimumSize(new Dimension(400, 400));
        return this.table;
    }

    @Override
    public int getRowCount() {
        return this.model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return this.model.getColumnCount();
    }

    /**
     * Arguments are checked before liveness. The model throws IndexOutOfBoundsException for a cell
     * outside its size, and it returns CellValue.BLANK for a row that has no stored entry.
     */
    @Override
    public CellValue get(CellLocation location) {
        if (location == null)
            throw new IllegalArgumentException("location is null");
        checkAlive();

        return this.model.getValueAt(location.getRow(), location.getColumn());
    }

    /**
     * The write happens on the caller's thread under the model lock, and only the change
     * notification is queued for the event thread, where the table's listeners expect it. For
     * example, set at row 2, column 3 repaints just that cell.
     */
    @Override
    public void set(CellLocation location, CellValue value) {
        if (location == null)
            throw new IllegalArgumentException("location is null");
        if (value == null)
            throw new IllegalArgumentException("value is null");
        checkAlive();

        final int row = location.getRow();
        final int column = location.getColumn();
        // Creates the row entry first if this row has never been written.
        this.model.setValueAt(value, row, column);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SwingSpreadsheet.this.model.fireTableCellUpdated(row, column);
                return;
            }
        });
        return;
    }

    /**
     * A row with no stored entry yields a new empty RowValue. A stored row comes back wrapped in a
     * new RowValue rather than as the model's own object. An index past the row count throws from
     * the model's checkCell.
     */
    @Override
    public RowValue getRow(int rowIndex) {
        if (rowIndex < 0)
            throw new IndexOutOfBoundsException("rowIndex < 0");

        RowValue row = this.model.getRowAt(rowIndex);
        if (row == null)
            return new RowValue();
        return (new RowValue(row));
    }

    /**
     * The value is wrapped in a new RowValue before it is stored, so the caller's object is not
     * the one kept. An empty row removes the entry; otherwise its last cell index must fit within
     * the column count. A structure-change event follows rather than a single-cell update.
     */
    @Override
    public void setRow(final int rowIndex, RowValue value) {
        if (rowIndex < 0)
            throw new IndexOutOfBoundsException("rowIndex < 0");
        if (value == null)
            throw new IllegalArgumentException("value is null");
        checkAlive();

        this.model.setRowAt(new RowValue(value), rowIndex);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SwingSpreadsheet.this.model.fireTableStructureChanged();
                return;
            }
        });
        return;
    }

    /**
     * Writes BLANK into every cell, which through prepareRow creates a stored entry for every row.
     * The row and column counts stay the same, and one data-changed event covers the whole table.
     */
    @Override
    public void clear() {
        checkAlive();
        int maxRow = this.model.getRowCount();
        int maxCol = this.model.getColumnCount();
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                this.model.setValueAt(CellValue.BLANK, row, col);
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SwingSpreadsheet.this.model.fireTableDataChanged();
                return;
            }
        });
        return;
    }

    /**
     * The status is shown, then the future is registered so that dispose or closing the window can
     * release it. On the event thread both selection models are cleared before the listener is
     * added, so a selection left from earlier cannot complete this wait. Must not be called on the
     * event thread: the handler that completes the future runs there.
     */
    @Override
    public CellLocation waitForSelect(String message) throws InterruptedException {
        checkAlive();
        setStatus(message);

        final JoinFuture<CellLocation> future = JoinFuture.newInstance();
        this.blocking.register(future);
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final ListSelectionModel rows = SwingSpreadsheet.this.table.getSelectionModel();
                    final ListSelectionModel cols = SwingSpreadsheet.this.table.getColumnModel().getSelectionModel();

                    // One handler is shared by the row and column selection models, because a
                    // click changes both and either may fire first.
                    ListSelectionListener handler = new ListSelectionListener() {
                        @Override
                        public void valueChanged(ListSelectionEvent e) {
                            // Adjusting events fired during a drag are skipped. A click that has
                            // set only the row or only the column so far gives an index of -1, and
                            // the handler waits for the other model's event.
                            if (e.getValueIsAdjusting())
                                return;
                            int row = SwingSpreadsheet.this.table.getSelectedRow();
                            int column = SwingSpreadsheet.this.table.getSelectedColumn();
                            if (row < 0 || column < 0)
                                return;

                            // The handler detaches from both models before completing the future,
                            // so a later click cannot set the future a second time.
                            rows.removeListSelectionListener(this);
                            cols.removeListSelectionListener(this);

                            future.set(new CellLocation(row, column));
                            return;
                        }
                    };

                    rows.clearSelection();
                    cols.clearSelection();
                    rows.addListSelectionListener(handler);
                    cols.addListSelectionListener(handler);

                    SwingSpreadsheet.this.frame.requestFocus();
                    return;
                }
            });
            // Blocks the caller until the handler supplies the clicked location.
            return future.get();
        } finally {
            // Runs on every exit path, so the future never stays registered and the default status
            // comes back.
            this.blocking.unregister(future);
            setStatus(DEFAULT_STATUS);
        }
    }

    private void setStatus(final String message) {
        // A failed status update is ignored so that it never aborts the operation that requested
        // it. An interruption is kept for the wait that follows.
        try {
            // invokeAndWait puts the text on screen before the caller goes on to block.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    SwingSpreadsheet.this.status.setText(message);
                    return;
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignore) {
            return;
        }
        return;
    }

    /**
     * A cancelled file chooser is reported as InterruptedException, the same way as an abandoned
     * wait.
     */
    @Override
    public void load() throws IOException, InterruptedException {
        checkAlive();
        File selected = GpSwingUtil.selectOpenFile(this.table, Messages.getString("SwingSpreadsheet.load.message"), //$NON-NLS-1$
                Filter.INSTANCE);
        if (selected == null)
            throw new InterruptedException();
        load(selected);
        return;
    }

    /**
     * The file stream is closed in finally even when parsing fails. The new size keeps one spare
     * row and one spare column past the loaded data and never shrinks the table. The parsed map
     * replaces all cell data, and the frame title becomes the file name.
     */
    @Override
    public void load(File source) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        FileInputStream in = new FileInputStream(source);
        NavigableMap<Integer, RowValue> loaded;
        try {
            Reader reader = new InputStreamReader(in, ENCODING);
            loaded = CsjlDriver.parse(reader);
        } finally {
            in.close();
        }

        // For stored row keys {0, 4}, lastKey is 4, so 5 rows hold data; an empty map gives 0.
        int rowCount = loaded.isEmpty() ? 0 : loaded.lastKey() + 1;
        int columnCount = 0;
        for (RowValue row : loaded.values()) {
            if (row.isEmpty() == false) {
                // findLastCell plus one turns the last cell index into a column count; for
                // example, a last index of 2 needs 3 columns.
                columnCount = Math.max(columnCount, row.findLastCell() + 1);
            }
        }
        // With 5 data rows and 3 data columns, a 10 by 5 table stays 10 by 5 (max(10, 6), max(5,
        // 4)), while a 3 by 3 table grows to 6 by 4.
        rowCount = Math.max(this.model.getRowCount(), rowCount + 1);
        columnCount = Math.max(this.model.getColumnCount(), columnCount + 1);

        // The parsed map itself becomes the model's storage, without a copy.
        this.model.setTable(rowCount, columnCount, loaded);

        final String title = source.getName();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SwingSpreadsheet.this.frame.setTitle(title);
                SwingSpreadsheet.this.model.fireTableStructureChanged();
                return;
            }
        });
    }

    /**
     * Runs on the event thread from the File menu. A name without a dot gets ".csl" appended, so
     * "data" becomes "data.csl", while "data.txt" and "report.v2" stay as they are. An I/O failure
     * is shown in a dialog that adds the exception message when there is one.
     */
    void save() {
        File file = GpSwingUtil.selectSaveFile(this.table, Messages.getString("SwingSpreadsheet.save.message"), //$NON-NLS-1$
                Filter.INSTANCE);
        if (file == null)
            return;
        file = Filter.addExtensionIfNot(file);
        try {
            save(file);
            final String title = file.getName();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SwingSpreadsheet.this.frame.setTitle(title);
                    return;
                }
            });
        } catch (IOException e) {
            String message = MessageFormat.format(Messages.getString("SwingSpreadsheet.error.save"), file.toString()); //$NON-NLS-1$
            if (e.getMessage() != null) {
                message = MessageFormat.format("{0} ({1})", message, e.getMessage()); //$NON-NLS-1$
            }
            JOptionPane.showMessageDialog(this.frame, message);
        }
        return;
    }

    /**
     * getRows returns a new map holding the same RowValue objects, so adding or removing rows
     * during the write leaves the map being written unchanged. The writer is closed first so the
     * encoder flushes its buffered bytes. The stream is closed in finally in case emit throws.
     */
    @Override
    public void save(File destination) throws IOException {
        if (destination == null)
            throw new IllegalArgumentException("destination is null");
        checkAlive();

        NavigableMap<Integer, RowValue> values = this.model.getRows();
        OutputStream output = new FileOutputStream(destination);
        try {
            Writer writer = new OutputStreamWriter(output, ENCODING);
            CsjlDriver.emit(values, writer);
            writer.close();
        } finally {
            output.close();
        }
        return;
    }

    @Override
    public synchronized void dispose() {
        // The window goes first, so no menu reaches the model once it is cleared. Clearing the
        // model makes every later checkAlive call fail. Waiters registered in blocking are handed
        // to its dispose.
        if (this.frame != null) {
            this.frame.dispose();
        }
        this.model = null;
        this.blocking.dispose();
        return;
    }

    /**
     * Runs dispose when the instance is garbage-collected, then continues with the superclass
     * finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
        return;
    }

    /**
     * Synchronized with initialize and dispose, so it sees the model as those methods leave it.
     */
    private synchronized void checkAlive() {
        if (this.model == null)
            throw new IllegalStateException(Messages.getString("SwingSpreadsheet.error.notAlive"));
        return;
    }

    /**
     * Stores rows sparsely in a sorted map from row index to RowValue, and an absent row reads as
     * blank cells. The row and column counts are kept apart from the stored rows and bound every
     * index check. Public accessors are synchronized because both caller threads and the event
     * thread call them.
     */
    static class SpreadsheetModel extends AbstractTableModel {

        private static final long serialVersionUID = 8933588453082211408L;

        private int rowCount;

        private int columnCount;

        /**
         * setValueAt and setRowAt write only keys inside the current row count; setTable stores
         * whatever map it is given.
         */
        private NavigableMap<Integer, RowValue> rowValues;

        /**
         * Creates a new instance filled blank cells.
         * @param rows the number of rows
         * @param cols the number of columns
         */
        SpreadsheetModel(int rows, int cols) {
            // Checked only when assertions are enabled; the counts are stored either way.
            assert rows >= 1;
            assert cols >= 1;

            this.rowCount = rows;
            this.columnCount = cols;
            this.rowValues = new TreeMap<Integer, RowValue>();
            return;
        }

        @Override
        public synchronized int getRowCount() {
            return this.rowCount;
        }

        @Override
        public synchronized int getColumnCount() {
            return this.columnCount;
        }

        /**
         * Bounds are checked first, so an out-of-range index throws even where no row is stored.
         */
        @Override
        public synchronized CellValue getValueAt(int rowIndex, int columnIndex) {
            checkCell(rowIndex, columnIndex);
            if (this.rowValues.containsKey(rowIndex)) {
                return this.rowValues.get(rowIndex).getCell(columnIndex);
            } else {
                return CellValue.BLANK;
            }
        }

        @Override
        public synchronized void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            assert aValue instanceof CellValue : aValue;
            checkCell(rowIndex, columnIndex);
            prepareRow(rowIndex).setCell(columnIndex, (CellValue) aValue);
            return;
        }

        /**
         * An empty row deletes its key, so getRowAt then returns null and every cell in it reads
         * as BLANK. For a non-empty row, the last cell index is checked against the column count.
         */
        public synchronized void setRowAt(RowValue aValue, int rowIndex) {
            assert aValue != null;
            if (aValue.isEmpty()) {
                checkCell(rowIndex, 0);
                this.rowValues.remove(rowIndex);
            } else {
                checkCell(rowIndex, aValue.findLastCell());
                this.rowValues.put(rowIndex, aValue);
            }
            return;
        }

        /**
         * Returns the stored object itself, or null when the row has no entry; getRow wraps the
         * result.
         */
        public synchronized RowValue getRowAt(int rowIndex) {
            checkCell(rowIndex, 0);
            return this.rowValues.get(rowIndex);
        }

        /**
         * Called only from setValueAt, which already holds the model lock. It creates and stores
         * an empty row the first time a cell in that row is written.
         */
        private RowValue prepareRow(int rowIndex) {
            assert 0 <= rowIndex && rowIndex < this.rowCount;

            if (this.rowValues.containsKey(rowIndex))
                return this.rowValues.get(rowIndex);
            RowValue newRow = new RowValue();
            this.rowValues.put(rowIndex, newRow);
            return newRow;
        }

        /**
         * A new map holding the same row objects, so callers can iterate over it without holding
         * the lock.
         */
        public synchronized NavigableMap<Integer, RowValue> getRows() {
            return new TreeMap<Integer, RowValue>(this.rowValues);
        }

        /**
         * All three fields change under one lock, so no reader sees the new size paired with the
         * old data.
         */
        public synchronized void setTable(int newRowCount, int newColumnCount, NavigableMap<Integer, RowValue> newValues) {
            assert newRowCount > 0;
            assert newColumnCount > 0;
            assert newValues != null;

            this.rowCount = newRowCount;
            this.columnCount = newColumnCount;
            this.rowValues = newValues;
            return;
        }

        /**
         * The same class for every column, so JTable chooses the SpreadsheetRenderer for every
         * cell.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return CellValue.class;
        }

        /**
         * MessageFormat prints quoted braces literally, so row 5, column -1 gives the message
         * "{row=5, column=-1}".
         */
        private void checkCell(int row, int column) {
            if (row < 0 || row >= this.rowCount || column < 0 || column >= this.columnCount) {
                throw new IndexOutOfBoundsException(
                        MessageFormat.format("'{'row={0}, column={1}'}'", row, column)); //$NON-NLS-1$
            }
            return;
        }

        /**
         * A row with no stored entry is never combined.
         */
        public synchronized boolean isRowCombined(int rowIndex) {
            assert rowIndex >= 0;
            if (this.rowValues.containsKey(rowIndex)) {
                return this.rowValues.get(rowIndex).isCombined();
            }
            return false;
        }
    }
    
    /**
     * Turns each CellValue into text and hands it to a DefaultTableCellRenderer, which supplies
     * colours, selection and focus painting.
     */
    static class SpreadsheetRenderer implements TableCellRenderer {

        private final TableCellRenderer delegate;

        private boolean literalMode;

        SpreadsheetRenderer() {
            this.delegate = new DefaultTableCellRenderer();
            return;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            assert value instanceof CellValue;
            return this.delegate.getTableCellRendererComponent(table, unwrap((CellValue) value), isSelected, hasFocus, row, column);
        }

        public void setLiteralMode(boolean mode) {
            this.literalMode = mode;
            return;
        }

        private String unwrap(CellValue value) {
            assert value != null;
            // Literal mode shows the value's literal form, and the normal mode shows its value
            // form; both are given an empty string as their argument.
            if (this.literalMode) {
                return value.toLiteralString(""); //$NON-NLS-1$
            } else {
                return value.toValueString(""); //$NON-NLS-1$
            }
        }
    }

    /**
     * Paints the table normally, then draws the column-0 value of each combined row across the
     * full table width, covering the other cells in that row.
     */
    static class OverlayTableUI extends BasicTableUI {

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            paintOverlay(g, c);
            return;
        }

        /**
         * Checks every row on each paint, not only the rows inside the clip area. Does nothing
         * when the table has a model other than a SpreadsheetModel.
         */
        private void paintOverlay(Graphics g, JComponent c) {
            TableModel model = this.table.getModel();
            if (!(model instanceof SpreadsheetModel))
                return;

            SpreadsheetModel sm = (SpreadsheetModel) model;
            final int n = sm.getRowCount();
            for (int i = 0; i < n; i++) {
                if (sm.isRowCombined(i)) {
                    CellValue value = sm.getValueAt(i, 0);
                    paintOverlay(g, c, i, value);
                }
            }
            return;
        }

        private void paintOverlay(Graphics g, JComponent c, int rowIndex, CellValue value) {
            Rectangle cellRect = computeOverlay(rowIndex);
            TableCellRenderer renderer = this.table.getCellRenderer(rowIndex, 0);
            // prepareRenderer applies the same renderer and selection state that cell (row, 0)
            // would get in a normal paint.
            Component component = this.table.prepareRenderer(renderer, rowIndex, 0);
            // The strip is filled with the component's background first, so the row's normally
            // painted cells do not show through.
            clearOverlay(g, cellRect, component);
            // Painting through the UI's renderer pane stamps the component into the rectangle
            // without adding it to the table.
            this.rendererPane.paintComponent(g, component, this.table, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
            return;
        }

        private void clearOverlay(Graphics g, Rectangle cellRect, Component component) {
            // The original colour is restored so that later painting is not affected.
            final Color color = g.getColor();
            g.setColor(component.getBackground());
            g.fillRect(cellRect.x, cellRect.y, cellRect.width, cellRect.height);
            g.setColor(color);
            return;
        }

        /**
         * The width is the sum of all column widths; for example, three columns of 75 give 225. In
         * left-to-right order the strip starts at column 0. In right-to-left order it starts at
         * the last column, which then sits at the left edge.
         */
        private Rectangle computeOverlay(int rowIndex) {
            TableColumnModel columns = this.table.getColumnModel();
            int width = 0;
            final int n = columns.getColumnCount();
            for (int i = 0; i < n; i++) {
                width += columns.getColumn(i).getWidth();
            }

            Rectangle rect = new Rectangle();
            if (this.table.getComponentOrientation().isLeftToRight()) {
                Rectangle cell = this.table.getCellRect(rowIndex, 0, false);
                rect.x = cell.x;
                rect.y = cell.y;
                rect.width = width;
                rect.height = cell.height;
            } else {
                Rectangle cell = this.table.getCellRect(rowIndex, this.table.getColumnCount() - 1, false);
                rect.x = cell.x;
                rect.y = cell.y;
                rect.width = width;
                rect.height = cell.height;
            }
            return rect;
        }
    }

    /**
     * Accepts directories so the user can navigate, and accepts files ending in ".txt" or ".csl".
     * The suffix match is case-sensitive.
     */
    static class Filter extends FileFilter {

        static final Filter INSTANCE = new Filter();

        @Override
        public String getDescription() {
            return Messages.getString("SwingSpreadsheet.filter.message"); //$NON-NLS-1$
        }

        @Override
        public boolean accept(File file) {
            if (file.isDirectory())
                return true;
            final String name = file.getName();
            return (name.endsWith(".txt") || name.endsWith(".csl")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Any dot in the name counts as an extension, so ".hidden" and "v.1" stay unchanged. Only
         * the file name is examined, not the parent path.
         */
        public static File addExtensionIfNot(File file) {
            assert file != null;
            if (0 <= file.getName().lastIndexOf('.'))
                return file;
            return new File(file.getAbsolutePath() + ".csl"); //$NON-NLS-1$
        }
    }
}
