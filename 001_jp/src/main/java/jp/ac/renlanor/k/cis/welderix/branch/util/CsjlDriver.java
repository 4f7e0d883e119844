/*
 * Reads and writes a line-based table text in which each line is one row. On input, each line is
 * split by LiteralParser into tokens. A small state machine then checks that values and comma
 * delimiters alternate, and turns the literals into cells. On output, rows are written back in key
 * order, so that parsing the text again gives the same row keys. Both public entry points close
 * the stream they are given, even when they fail.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import jp.ac.renlanor.k.cis.welderix.branch.CellValue;
import jp.ac.renlanor.k.cis.welderix.branch.RowValue;

public class CsjlDriver {

    /**
     * The same token marks a combined row on input and is written, followed by a space, in front
     * of a combined row on output.
     */
    private static final String COMBINE_COMMAND = ">";

    private static final String CELL_DELIMITER = ",";

    /**
     * Used only when writing; BufferedReader.readLine on input accepts any line ending.
     */
    private static final String LINE_DELIMITER = "\r\n";

    public static NavigableMap<Integer, RowValue> parse(Reader source) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        try {
            return parse0(source);
        } finally {
            source.close();
        }
    }

    public static void emit(NavigableMap<Integer, RowValue> values, Writer destination) throws IOException {
        if (destination == null) {
            throw new IllegalArgumentException("destination is null");
        }
        // The null check sits inside the try so the destination is closed even when values is
        // rejected.
        try {
            if (values == null) {
                throw new IllegalArgumentException("values is null");
            }
            emit0(values, destination);
        } finally {
            destination.close();
        }
    }

    /**
     * Empty rows are skipped, and a blank line is written for every key that has no row. For
     * example, keys 0 and 3 give row 0, then two blank lines for keys 1 and 2, then row 3, so
     * re-parsing puts the row back at key 3.
     */
    private static void emit0(NavigableMap<Integer, RowValue> values, Writer destination) throws IOException {
        assert values != null;
        assert destination != null;
        int lastSaw = -1;
        RowValue value;
        int index;
        Cursor: for (Map.Entry<Integer, RowValue> entry : values.entrySet()) {
            value = entry.getValue();
            if (value.isEmpty()) {
                continue Cursor;
            }
            index = entry.getKey();
            for (int i = lastSaw + 1; i < index; i++) {
                destination.write(LINE_DELIMITER);
            }
            if (value.isCombined()) {
                destination.write(COMBINE_COMMAND);
                destination.write(' ');
            }
            emit(value.getCell(0), destination);
            // Cells are written from 0 up to findLastCell, with ", " between them. A VOID cell in
            // between writes nothing, so it leaves an empty slot between two delimiters.
            int tail = value.findLastCell();
            for (int i = 1; i <= tail; i++) {
                destination.write(CELL_DELIMITER);
                destination.write(' ');
                emit(value.getCell(i), destination);
            }
            destination.write(LINE_DELIMITER);
            lastSaw = index;
        }
    }

    private static void emit(CellValue cell, Writer destination) throws IOException {
        assert cell != null;
        assert destination != null;
        switch (cell.getKind()) {
        case INT:
            destination.write(LiteralAnalyzer.intLiteralOf(cell.asInt()));
            break;
        case DOUBLE:
            destination.write(LiteralAnalyzer.doubleLiteralOf(cell.asDouble()));
            break;
        case STRING:
            destination.write(LiteralAnalyzer.stringLiteralOf(cell.asString()));
            break;
        // A VOID cell stands for an empty slot and writes no text.
        case VOID:
            break;
        default:
            throw new AssertionError(cell);
        }
    }

    /**
     * Each row is keyed by its zero-based line index, so the first line becomes key 0. Lines that
     * parse to an empty row are left out of the map, but they still advance the count.
     */
    private static NavigableMap<Integer, RowValue> parse0(Reader source) throws IOException {
        NavigableMap<Integer, RowValue> results = new TreeMap<Integer, RowValue>();
        BufferedReader reader = new BufferedReader(source);
        int lineNumber = 1;
        String line;
        Cursor: while (true) {
            line = reader.readLine();
            if (line == null) {
                break Cursor;
            }
            RowValue row = parseRow(lineNumber, line);
            if (row.isEmpty() == false) {
                results.put((lineNumber - 1), row);
            }
            lineNumber++;
        }
        return results;
    }

    private static RowValue parseRow(int lineNumber, String line) throws IOException {
        assert line != null;
        return parse(lineNumber, LiteralParser.scanSequence(line));
    }

    private final static Pattern WHITESPACES = Pattern.compile("\\s+");

    /**
     * tokenNumber counts slots: even numbers expect a value and odd numbers a delimiter, so a
     * value goes into cell tokenNumber / 2. Take "1,,3": 1 fills cell 0 and moves to slot 1. The
     * first comma moves to 2. The second comma finds a value expected, so it skips the empty slot
     * to 3 and then moves to 4. Then 3 fills cell 2, and cell 1 stays unset.
     */
    private static RowValue parse(int lineNumber, List<LiteralToken> seq) throws IOException {
        assert seq != null;
        int tokenNumber = 0;
        int column = 0;
        boolean combined = false;
        Iterator<LiteralToken> iter = seq.iterator();
        RowValue results = new RowValue();
        while (iter.hasNext()) {
            LiteralToken head = iter.next();
            LiteralTokenKind kind = head.getKind();
            // column is the character offset where the token starts, as reported in errors.
            int next = column + head.getText().length();
            // Whitespace tokens take no slot and are only counted into the column offset.
            if (kind == LiteralTokenKind.UNKNOWN && WHITESPACES.matcher(head.getText()).matches()) {
                ;
            } else if (kind == LiteralTokenKind.UNKNOWN && head.getText().equals(COMBINE_COMMAND)) {
                // The combine marker is accepted only once and only before any value or delimiter.
                if (combined || isHeadOfLine(tokenNumber) == false) {
                    throw new IOException(MessageFormat.format(Messages.getString("CsjlDriver.error.unexpectedCombineCommand"), //$NON-NLS-1$
                            head.getText(), lineNumber, column));
                }
                combined = true;
                assert requiresValue(tokenNumber);
            } else if (kind == LiteralTokenKind.UNKNOWN && head.getText().equals(CELL_DELIMITER)) {
                // A combined row holds a single value, so any delimiter after the marker is
                // rejected.
                if (combined) {
                    throw new IOException(MessageFormat.format(Messages.getString("CsjlDriver.error.extraValuesForCombined"), //$NON-NLS-1$
                            head.getText(), lineNumber, column));
                }
                if (requiresValue(tokenNumber)) {
                    tokenNumber++;
                }
                assert requiresDelimiter(tokenNumber);
                tokenNumber++;
            } else if (kind == LiteralTokenKind.UNKNOWN) {
                throw new IOException(MessageFormat.format(Messages.getString("CsjlDriver.error.unknownToken"), //$NON-NLS-1$
                        head.getText(), lineNumber, column));
            } else if (requiresValue(tokenNumber) == false) {
                throw new IOException(MessageFormat.format(Messages.getString("CsjlDriver.error.unexpectedLiteral"), //$NON-NLS-1$
                        head.getText(), lineNumber, column));
            } else {
                CellValue value = convert(head, lineNumber, column);
                // A combined row stores its value through setLine instead of in a numbered cell.
                // tokenNumber then becomes odd, so a further literal fails the check above.
                if (combined) {
                    results.setLine(value);
                } else {
                    results.setCell((tokenNumber / 2), value);
                }
                tokenNumber++;
            }
            column = next;
        }
        return results;
    }

    private static boolean requiresValue(int tokenNumber) {
        assert tokenNumber >= 0;
        return ((tokenNumber % 2) == 0);
    }

    private static boolean requiresDelimiter(int tokenNumber) {
        assert tokenNumber >= 0;
        return ((tokenNumber % 2) == 1);
    }

    private static boolean isHeadOfLine(int tokenNumber) {
        assert tokenNumber >= 0;
        return (tokenNumber == 0);
    }

    /**
     * Only INT, DOUBLE and STRING tokens become cells. LONG, FLOAT, BOOLEAN, CHAR and NULL
     * literals are reported as unsupported, using the line and column given.
     */
    private static CellValue convert(LiteralToken token, int row, int column) throws IOException {
        assert token != null;
        CellValue value;
        switch (token.getKind()) {
        case INT:
            value = CellValue.of((Integer) token.getValue());
            break;
        case DOUBLE:
            value = CellValue.of((Double) token.getValue());
            break;
        case STRING:
            value = CellValue.of((String) token.getValue());
            break;
        default:
            throw new IOException(MessageFormat.format(
                    Messages.getString("CsjlDriver.error.unsupportedLiteral"), //$NON-NLS-1$
                    token.getText(), row, column));
        }
        return value;
    }

}
