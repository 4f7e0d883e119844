/*
 * Checks that LiteralParser.scanSequence splits a line into tokens whose texts, joined, rebuild
 * the line exactly. Each Java literal must get the right kind and parsed value, while anything
 * else becomes UNKNOWN.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiteralParserTest {

    /**
     * Whitespace-only tokens are dropped from the result but still joined, so the round-trip
     * assertion also proves that no characters are lost between tokens.
     */
    private static List<String> scan(String line) {
        List<String> results = new ArrayList<>();
        StringBuilder joined = new StringBuilder();
        for (LiteralToken token : LiteralParser.scanSequence(line)) {
            joined.append(token.getText());
            if (token.getText().trim().isEmpty() == false) {
                Object value = token.getValue();
                // Entries read kind, text and, when a value exists, its simple class name and
                // value; for example "INT 0x1F Integer:31".
                results.add(token.getKind() + " " + token.getText() + (value == null ? "" : " " + value.getClass().getSimpleName() + ":" + value));
            }
        }
        assertEquals(line, joined.toString());
        return results;
    }

    @Test
    public void scansEveryKindOfJavaLiteral() {
        assertEquals(List.of("INT -12 Integer:-12", "INT 0x1F Integer:31", "INT 0b101 Integer:5", "INT 017 Integer:15",
                "INT 1_000 Integer:1000", "INT -2147483648 Integer:-2147483648", "LONG 10L Long:10", "FLOAT 2.5f Float:2.5",
                "DOUBLE -.5 Double:-0.5", "DOUBLE 1e3 Double:1000.0", "DOUBLE 3d Double:3.0", "BOOLEAN true Boolean:true",
                "CHAR 'x' Character:x", "CHAR '\\'' Character:'", "CHAR '\\u0041' Character:A", "NULL null"),
                scan("-12 0x1F 0b101 017 1_000 -2147483648 10L 2.5f -.5 1e3 3d true 'x' '\\'' '\\u0041' null"));
        assertEquals(List.of("STRING \"a\\\"b\\\\c\\n\\t\\101\\u3042\" String:a\"b\\c\n\tAあ"),
                scan("\"a\\\"b\\\\c\\n\\t\\101\\u3042\""));
    }

    @Test
    public void everythingElseIsUnknown() {
        // 2147483648 is one past Integer.MAX_VALUE and is UNKNOWN without a sign, while
        // -2147483648 above parses as an int. An unknown escape such as \q, or an unclosed quote,
        // also makes the token UNKNOWN.
        assertEquals(List.of("UNKNOWN >", "UNKNOWN ,", "UNKNOWN abc", "UNKNOWN trueish", "UNKNOWN @", "UNKNOWN -",
                "UNKNOWN 2147483648", "UNKNOWN \"a\\qb\"", "UNKNOWN \"", "UNKNOWN open"),
                scan(">, abc trueish @ - 2147483648 \"a\\qb\" \"open"));
        // A line of only blanks still yields exactly one token, of kind UNKNOWN.
        List<LiteralToken> blank = LiteralParser.scanSequence(" \t ");
        assertEquals(1, blank.size());
        assertEquals(LiteralTokenKind.UNKNOWN, blank.get(0).getKind());
    }
}
