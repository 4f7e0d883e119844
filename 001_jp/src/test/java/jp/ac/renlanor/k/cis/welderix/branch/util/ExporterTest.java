/*
 * Writes a small CSJL file, runs Exporter.main on it, and compares the HTML table printed to
 * standard output with the expected text.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @SuppressWarnings("deprecation")
    @Test
    public void printsTheCsjlFileAsAnHtmlTable() throws Exception {
        File file = tmp.newFile("table.csl");
        // The input holds one row with an int and a quoted string containing markup characters, an
        // empty line, and a combined row whose text contains a space.
        Files.write(file.toPath(), "1, \"a<&>\\\"b\"\r\n\r\n> \"合 計\"\r\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer and restored in finally, so a failure in main
        // does not leave later code writing into this buffer.
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Exporter.main(file.getPath());
        } finally {
            System.setOut(original);
        }
        String blank = "    <td>&nbsp;</td>\n";
        // Each row is padded to five cells, the empty line included, and the combined row spans
        // all five. <, &, > and the quote become entities and the space becomes &nbsp;. Line
        // separators are normalized to \n, so the comparison holds on any platform.
        assertEquals("<table border=\"1\" class=\"csjl\">\n"
                + "  <tr>\n    <td>1</td>\n    <td>a&lt;&amp;&gt;&quot;b</td>\n" + blank + blank + blank + "  </tr>\n"
                + "  <tr>\n" + blank + blank + blank + blank + blank + "  </tr>\n"
                + "  <tr>\n    <td colspan=\"5\">合&nbsp;計</td>\n  </tr>\n"
                + "</table>\n",
                out.toString("UTF-8").replace(System.lineSeparator(), "\n"));
    }
}
