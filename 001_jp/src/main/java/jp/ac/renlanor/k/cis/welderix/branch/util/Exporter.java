/*
 * Command-line tool that reads one table file through CsjlDriver, decoding it as UTF-8, and prints
 * it to standard output as an HTML table. Every row gets the same number of cells, so the table
 * stays rectangular.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import jp.ac.renlanor.k.cis.welderix.branch.CellValue;
import jp.ac.renlanor.k.cis.welderix.branch.RowValue;

@Deprecated
public class Exporter {

    private static final int MIN_COLUMNS = 5;

    public static void main(String... args) throws IOException {
        if (args.length != 1) {
            throw new IllegalArgumentException("java <this> source.csl");
        }
        new Exporter().start(new File(args[0]));
    }

    /**
     * Each row becomes a tr element. A combined row prints only cell 0, spanning every column.
     * Other rows print one td for each column, including cells the row never set.
     */
    void start(File source) throws IOException {
        List<RowValue> rows = load(source);
        int columns = computeColumns(rows);
        System.out.println("<table border=\"1\" class=\"csjl\">");
        for (RowValue row : rows) {
            System.out.println("  <tr>");
            if (row.isCombined()) {
                System.out.print("    ");
                System.out.printf("<td colspan=\"%d\">%s</td>%n", columns, toText(row.getCell(0)));
            } else {
                for (int i = 0; i < columns; i++) {
                    System.out.print("    ");
                    System.out.printf("<td>%s</td>%n", toText(row.getCell(i)));
                }
            }
            System.out.println("  </tr>");
        }
        System.out.println("</table>");
    }

    /**
     * Turns the sparse map from the parser into a dense list indexed by line. For example, keys 0
     * and 2 give three entries, and index 1 is filled with a new empty row so that blank lines
     * still show as rows.
     */
    private List<RowValue> load(File source) throws IOException {
        InputStream input = new FileInputStream(source);
        NavigableMap<Integer, RowValue> parsed;
        try {
            InputStreamReader reader = new InputStreamReader(input, "UTF-8");
            parsed = CsjlDriver.parse(reader);
        } finally {
            input.close();
        }
        if (parsed.isEmpty()) {
            return Collections.emptyList();
        }
        // The array length comes from the highest key, which exists because the empty case has
        // already returned.
        RowValue[] values = new RowValue[parsed.lastKey() + 1];
        for (Map.Entry<Integer, RowValue> entry : parsed.entrySet()) {
            values[entry.getKey()] = entry.getValue();
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                values[i] = new RowValue();
            }
        }
        return Arrays.asList(values);
    }

    /**
     * The result is never below MIN_COLUMNS. Otherwise it is one more than the highest last-cell
     * index of any row; a row whose last cell is at index 6 makes it 7.
     */
    private static int computeColumns(List<RowValue> rows) {
        assert rows != null;
        int result = MIN_COLUMNS;
        for (RowValue row : rows) {
            result = Math.max(result, row.findLastCell() + 1);
        }
        return result;
    }

    private Object toText(CellValue cell) {
        assert cell != null;
        String string = cell.toValueString(" ");
        // & is replaced first so the entities added by later steps are not escaped again. Spaces
        // become &nbsp; so runs of spaces stay visible.
        string = string.replaceAll("&", "&amp;");
        string = string.replaceAll("<", "&lt;");
        string = string.replaceAll(">", "&gt;");
        string = string.replaceAll("\"", "&quot;");
        string = string.replaceAll(" ", "&nbsp;");
        return string;
    }

}
