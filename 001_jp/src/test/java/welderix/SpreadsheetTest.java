/*
 * One end-to-end test drives Spreadsheet only through its static $ entry point, in a fixed order.
 * It checks that a call before show fails, then shows a 6 by 4 sheet, writes cells and a combined
 * row and reads them back. It then selects a cell with real mouse clicks, saves to a file, clears
 * and reloads, and finally switches how a cell is rendered through a menu item. Each step relies
 * on the state the earlier ones left behind. The private helpers turn checked exceptions into
 * unchecked ones so they can be called inside the lambdas passed to $.
 */
package welderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.ac.renlanor.k.cis.welderix.branch.CellLocation;
import jp.ac.renlanor.k.cis.welderix.branch.CellValue;
import jp.ac.renlanor.k.cis.welderix.branch.RowValue;
import jp.ac.renlanor.k.cis.welderix.branch.SpreadsheetController;

/**
 * 学生のプログラムと同じ呼び出し方で Spreadsheet を使う。
 */
public class SpreadsheetTest {

    /**
     * TemporaryFolder creates a fresh directory before the test and deletes it afterwards, so the
     * saved file never outlives the run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The 60-second limit bounds all GUI waits. Gui.find alone can take 10 seconds and Gui.click
     * about 20.
     */
    @Test(timeout = 60000)
    public void cellsRowsSelectionFilesAndLiteralMode() throws Exception {
        // This must come before show(): it expects $ to throw IllegalStateException with exactly
        // this message while no window is shown.
        try {
            Spreadsheet.$(c -> c.getRowCount());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("ウィンドウが表示されていません。先に Spreadsheet.show() を呼び出してください。", e.getMessage());
        }
        Spreadsheet.show(6, 4);
        Spreadsheet.$(c -> {
            // Column 2 of row 0 is never set, so the VOID check below and the empty third field in
            // the saved text can both be observed.
            c.set(new CellLocation(0, 0), CellValue.of(-1));
            c.set(new CellLocation(0, 1), CellValue.of(2.5));
            c.set(new CellLocation(0, 3), CellValue.of("a\"b"));
            RowValue title = new RowValue();
            title.setLine(CellValue.of("合計"));
            // Row 2 gets a line value instead of cells. getRow(2) then reports it as combined, and
            // the file stores it as a line starting with "> ".
            c.setRow(2, title);
            return null;
        });
        assertEquals(-1, Spreadsheet.$(c -> c.get(new CellLocation(0, 0))).asInt());
        assertEquals(CellValue.Kind.VOID, Spreadsheet.$(c -> c.get(new CellLocation(0, 2))).getKind());
        RowValue row = Spreadsheet.$(c -> c.getRow(2));
        assertTrue(row.isCombined());
        assertEquals("合計", row.getCell(0).asString());

        JTable table = Gui.find(JTable.class);
        // waitForIdle lets the table finish layout before its cell rectangle is measured.
        new Robot().waitForIdle();
        AtomicReference<Rectangle> rect = new AtomicReference<>();
        // getCellRect returns coordinates relative to the table. Gui.click adds the table's screen
        // origin to the centre point.
        SwingUtilities.invokeAndWait(() -> rect.set(table.getCellRect(3, 1, false)));
        Rectangle cell = rect.get();
        // waitForSelect blocks until a cell is picked, so Gui.click runs it on another thread
        // while the Robot clicks the centre of row 3, column 1.
        CellLocation selected = Gui.click(table, (int) cell.getCenterX(), (int) cell.getCenterY(),
                () -> Spreadsheet.$(c -> waitForSelect(c)));
        assertEquals(3, selected.getRow());
        assertEquals(1, selected.getColumn());

        File file = tmp.newFile("sheet.csl");
        Spreadsheet.$(c -> save(c, file));
        // The expected text shows the format: cells joined by ", ", an unset cell as nothing,
        // strings in quotes with an inner quote written as \", an empty row 1 as a blank line, the
        // combined row as "> " plus the quoted text, and CRLF line ends.
        assertEquals("-1, 2.5, , \"a\\\"b\"\r\n\r\n> \"合計\"\r\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Spreadsheet.$(c -> {
            // clear is checked to reset (0, 0) to BLANK before load, so the later assertions prove
            // the values came back from the file.
            c.clear();
            assertEquals(CellValue.BLANK, c.get(new CellLocation(0, 0)));
            try {
                c.load(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return null;
        });
        assertEquals(2.5, Spreadsheet.$(c -> c.get(new CellLocation(0, 1))).asDouble(), 0);
        assertTrue(Spreadsheet.$(c -> c.getRow(2)).isCombined());

        // Before the menu action the cell shows the raw string. Afterwards it shows the quoted,
        // escaped form, the same as in the file.
        assertEquals("a\"b", cellText(table, 0, 3));
        JFrame frame = Gui.find(JFrame.class);
        // doClick is called on the event dispatch thread. The item is addressed by position: the
        // first item of the second menu.
        SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(1).getItem(0).doClick());
        assertEquals("\"a\\\"b\"", cellText(table, 0, 3));
    }

    /**
     * InterruptedException becomes an AssertionError, so the method fits the lambda given to $
     * without a throws clause.
     */
    private static CellLocation waitForSelect(SpreadsheetController c) {
        try {
            return c.waitForSelect("セルを選んでください");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns a null Void so the call can serve as the function result of $. An IOException is
     * rethrown unchecked.
     */
    private static Void save(SpreadsheetController c, File file) {
        try {
            c.save(file);
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The renderer is prepared on the event dispatch thread. The cast relies on that cell's
     * renderer being a JLabel, which gives the text the user sees.
     */
    private static String cellText(JTable table, int row, int column) throws Exception {
        AtomicReference<String> text = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> text.set(((JLabel) table.prepareRenderer(
                table.getCellRenderer(row, column), row, column)).getText()));
        return text.get();
    }
}
