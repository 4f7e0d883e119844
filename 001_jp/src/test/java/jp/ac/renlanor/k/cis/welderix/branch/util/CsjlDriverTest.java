package jp.ac.renlanor.k.cis.welderix.branch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.junit.Test;

import jp.ac.renlanor.k.cis.welderix.branch.CellValue;
import jp.ac.renlanor.k.cis.welderix.branch.RowValue;

public class CsjlDriverTest {

    @Test
    public void emitThenParseGivesTheSameRows() throws IOException {
        NavigableMap<Integer, RowValue> rows = new TreeMap<>();
        RowValue first = new RowValue();
        first.setCell(0, CellValue.of(-7));
        first.setCell(2, CellValue.of(-0.25));
        first.setCell(3, CellValue.of(1e-10));
        first.setCell(4, CellValue.of("引用\"符\\と\r\n改行\t\u0001"));
        rows.put(0, first);
        RowValue combined = new RowValue();
        combined.setLine(CellValue.of("見出し"));
        rows.put(2, combined);
        rows.put(3, new RowValue());

        StringWriter text = new StringWriter();
        CsjlDriver.emit(rows, text);
        assertEquals("-7, , -0.25, 1.0E-10, \"引用\\\"符\\\\と\\r\\n改行\\t\\001\"\r\n\r\n> \"見出し\"\r\n", text.toString());

        NavigableMap<Integer, RowValue> parsed = CsjlDriver.parse(new StringReader(text.toString()));
        assertEquals("[0, 2]", parsed.keySet().toString());
        RowValue row = parsed.get(0);
        assertEquals(-7, row.getCell(0).asInt());
        assertEquals(CellValue.Kind.VOID, row.getCell(1).getKind());
        assertEquals(-0.25, row.getCell(2).asDouble(), 0);
        assertEquals(1e-10, row.getCell(3).asDouble(), 0);
        assertEquals(first.getCell(4).asString(), row.getCell(4).asString());
        assertEquals(4, row.findLastCell());
        assertTrue(parsed.get(2).isCombined());
        assertEquals("見出し", parsed.get(2).getCell(0).asString());
    }

    @Test
    public void badInputNamesTheTokenLineAndColumn() {
        String[][] cases = {
                { "1 2", "値 2 の前に区切りの \",\" が必要です (行 2, 位置 2)" },
                { "1, x", "解釈できない字句 \"x\" があります (行 2, 位置 3)" },
                { "> 1, 2", "結合した行には値を1つしか書けません: \",\" (行 2, 位置 3)" },
                { "1, > 2", "結合の指定 \">\" は行の先頭に1つだけ書けます (行 2, 位置 3)" },
                { "> > 1", "結合の指定 \">\" は行の先頭に1つだけ書けます (行 2, 位置 2)" },
                { ", 10L", "10L は使えない種類の値です。整数、実数、文字列だけが使えます (行 2, 位置 2)" },
                { "\"abc", "解釈できない字句 \"\"\" があります (行 2, 位置 0)" },
        };
        for (String[] c : cases) {
            try {
                CsjlDriver.parse(new StringReader("0\n" + c[0]));
                fail(c[0]);
            } catch (IOException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
