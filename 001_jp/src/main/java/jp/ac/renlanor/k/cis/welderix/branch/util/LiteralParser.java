/*
 * Splits one line into tokens so that joining every token's text gives back the line exactly.
 * scanSequence calls scan at the current offset, and scan tries whitespace, string, char,
 * floating-point, integer and word patterns in a fixed order and returns the first match as a
 * LiteralToken. Any other character becomes a one-character UNKNOWN token, so each step moves
 * forward. Values are decoded on the way: unescape handles string and char bodies, floating and
 * integer convert numbers, and a malformed or out-of-range literal becomes an UNKNOWN token with
 * the same text.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 1行の文字列を、Javaのリテラルとそれ以外の字句の並びに切り分けます。
 */
public final class LiteralParser {

    /**
     * Underscores may appear only between digits, so "1_000" matches whole, while "1_" matches
     * only "1".
     */
    private static final String DIGITS = "[0-9](?:[0-9_]*[0-9])?"; //$NON-NLS-1$

    private static final String EXPONENT = "(?:[eE][+-]?" + DIGITS + ")"; //$NON-NLS-1$ //$NON-NLS-2$

    /** 浮動小数点リテラル (先頭のマイナスを含む)。 */
    private static final Pattern FLOATING = Pattern.compile("-?(?:" //$NON-NLS-1$
            + DIGITS + "\\." + "(?:" + DIGITS + ")?" + EXPONENT + "?[fFdD]?" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            + "|\\." + DIGITS + EXPONENT + "?[fFdD]?" //$NON-NLS-1$ //$NON-NLS-2$
            + "|" + DIGITS + EXPONENT + "[fFdD]?" //$NON-NLS-1$ //$NON-NLS-2$
            + "|" + DIGITS + "[fFdD])"); //$NON-NLS-1$ //$NON-NLS-2$

    /** 整数リテラル (先頭のマイナスを含む)。グループ1が符号、2が16進、3が2進、4が8進、5が10進の数字、6が接尾辞。 */
    private static final Pattern INTEGER = Pattern.compile("(-?)(?:" //$NON-NLS-1$
            + "0[xX]([0-9a-fA-F](?:[0-9a-fA-F_]*[0-9a-fA-F])?)" //$NON-NLS-1$
            + "|0[bB]([01](?:[01_]*[01])?)" //$NON-NLS-1$
            + "|0([0-7_]*[0-7])" //$NON-NLS-1$
            + "|(0|[1-9](?:[0-9_]*[0-9])?))([lL]?)"); //$NON-NLS-1$

    /** 文字列リテラル。 */
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\\\r\\n]|\\\\.)*)\""); //$NON-NLS-1$

    /** 文字リテラル。 */
    private static final Pattern CHAR = Pattern.compile("'([^'\\\\\\r\\n]|\\\\(?:u+[0-9a-fA-F]{4}|[0-7]{1,3}|.))'"); //$NON-NLS-1$

    /**
     * Tried first in scan, so a run of whitespace becomes a single UNKNOWN token.
     */
    private static final Pattern WHITESPACES = Pattern.compile("\\s+"); //$NON-NLS-1$

    /** エスケープシーケンス。 */
    private static final Pattern ESCAPE = Pattern.compile("\\\\(?:([btnfrs\"'\\\\])|([0-3][0-7]{0,2}|[0-7][0-7]?)|u+([0-9a-fA-F]{4}))"); //$NON-NLS-1$

    /**
     * 行を字句に切り分けます。字句の文字列を順につなぐと元の行になります。
     * リテラル以外の部分 (空白の並び、記号1文字、リテラルでない単語) は{@link LiteralTokenKind#UNKNOWN}になります。
     * @param line 行
     * @return 字句の並び
     */
    public static List<LiteralToken> scanSequence(String line) {
        if (line == null) {
            throw new IllegalArgumentException("line is null"); //$NON-NLS-1$
        }
        List<LiteralToken> results = new ArrayList<LiteralToken>();
        int offset = 0;
        while (offset < line.length()) {
            LiteralToken token = scan(line, offset);
            results.add(token);
            // Every token text is at least one character long, so offset always grows and the loop
            // ends.
            offset += token.getText().length();
        }
        return results;
    }

    private static LiteralToken scan(String line, int offset) {
        // scanSequence's loop condition guarantees this precondition.
        assert offset < line.length();
        char c = line.charAt(offset);
        Matcher m;
        if ((m = match(WHITESPACES, line, offset)) != null) {
            return new LiteralToken(LiteralTokenKind.UNKNOWN, m.group(), null);
        }
        if ((m = match(STRING, line, offset)) != null) {
            String value = unescape(m.group(1));
            // A string with an invalid escape such as \q becomes one UNKNOWN token covering the
            // whole quoted text, quotes included.
            return value == null ? unknown(m.group()) : new LiteralToken(LiteralTokenKind.STRING, m.group(), value);
        }
        if ((m = match(CHAR, line, offset)) != null) {
            String value = unescape(m.group(1));
            // The CHAR pattern allows up to three octal digits, but unescape takes only two when
            // the first is 4 to 7, so '\477' unescapes to a quote plus "7" and is rejected as
            // length 2.
            if (value == null || value.length() != 1) {
                return unknown(m.group());
            }
            return new LiteralToken(LiteralTokenKind.CHAR, m.group(), value.charAt(0));
        }
        // Floating-point must come before integer, since both accept a leading digit run; the
        // other way round "1.5" would split into "1" and ".5", and "1e3" into "1" and a word "e3".
        if ((m = match(FLOATING, line, offset)) != null) {
            return floating(m.group());
        }
        // The leading minus belongs to the numeric patterns, so "-5" scans as one INT token with
        // value -5.
        if ((m = match(INTEGER, line, offset)) != null) {
            return integer(m);
        }
        // Reading the whole identifier keeps words such as "nullable" or "trueValue" from
        // producing a NULL or BOOLEAN token from their prefix.
        if (Character.isJavaIdentifierStart(c)) {
            int end = offset + 1;
            while (end < line.length() && Character.isJavaIdentifierPart(line.charAt(end))) {
                end++;
            }
            String word = line.substring(offset, end);
            if (word.equals("true") || word.equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$
                return new LiteralToken(LiteralTokenKind.BOOLEAN, word, Boolean.valueOf(word));
            }
            if (word.equals("null")) { //$NON-NLS-1$
                return new LiteralToken(LiteralTokenKind.NULL, word, null);
            }
            return unknown(word);
        }
        // Reached for operators, punctuation, and a quote that starts no valid string or char
        // literal.
        return unknown(String.valueOf(c));
    }

    private static Matcher match(Pattern pattern, String line, int offset) {
        Matcher m = pattern.matcher(line);
        m.region(offset, line.length());
        // region together with lookingAt anchors the match at offset without requiring it to reach
        // the end of the line.
        return m.lookingAt() ? m : null;
    }

    private static LiteralToken unknown(String text) {
        return new LiteralToken(LiteralTokenKind.UNKNOWN, text, null);
    }

    private static LiteralToken floating(String text) {
        // Underscores are removed because parseFloat and parseDouble reject them; a trailing f, F,
        // d or D is accepted by both parsers and is left in.
        String number = text.replace("_", ""); //$NON-NLS-1$ //$NON-NLS-2$
        char last = text.charAt(text.length() - 1);
        // Only f or F gives FLOAT; d, D or no suffix gives DOUBLE, so "2.5f" yields Float 2.5 and
        // "2.5" yields Double 2.5.
        if (last == 'f' || last == 'F') {
            return new LiteralToken(LiteralTokenKind.FLOAT, text, Float.parseFloat(number));
        }
        return new LiteralToken(LiteralTokenKind.DOUBLE, text, Double.parseDouble(number));
    }

    /**
     * 範囲を超える値はリテラルとして扱いません。16進、2進、8進は2の補数表現として読みます。
     */
    private static LiteralToken integer(Matcher m) {
        String text = m.group();
        // Groups 1 and 6 are always present, possibly empty, because their optional parts sit
        // inside the group.
        boolean negative = m.group(1).length() > 0;
        boolean isLong = m.group(6).length() > 0;
        int radix;
        String digits;
        if (m.group(2) != null) {
            radix = 16;
            digits = m.group(2);
        } else if (m.group(3) != null) {
            radix = 2;
            digits = m.group(3);
        } else if (m.group(4) != null) {
            radix = 8;
            digits = m.group(4);
        } else {
            radix = 10;
            digits = m.group(5);
        }
        digits = digits.replace("_", ""); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            if (isLong) {
                // Decimal digits are parsed with their sign, so "-2147483648" fits an int while
                // "2147483648" throws. Other radixes are parsed unsigned, so 0xFFFFFFFF gives -1.
                long value = radix == 10
                        ? Long.parseLong(m.group(1) + digits)
                        : Long.parseUnsignedLong(digits, radix);
                return new LiteralToken(LiteralTokenKind.LONG, text, radix != 10 && negative ? -value : value);
            }
            int value = radix == 10
                    ? Integer.parseInt(m.group(1) + digits)
                    : Integer.parseUnsignedInt(digits, radix);
            // A minus on a non-decimal literal negates the parsed value, so "-0x1" gives -1.
            return new LiteralToken(LiteralTokenKind.INT, text, radix != 10 && negative ? -value : value);
        } catch (NumberFormatException e) {
            // Overflow, such as "0x1FFFFFFFF" with no L suffix, makes the parse throw, and the
            // token becomes UNKNOWN with the same text.
            return unknown(text);
        }
    }

    /**
     * 文字列リテラルや文字リテラルの中身のエスケープを解きます。
     * @return 解いた文字列、不正なエスケープを含む場合はnull
     */
    private static String unescape(String body) {
        StringBuilder buf = new StringBuilder();
        int offset = 0;
        while (offset < body.length()) {
            char c = body.charAt(offset);
            if (c != '\\') {
                buf.append(c);
                offset++;
                continue;
            }
            // The match is anchored at the backslash; a backslash with no recognized escape after
            // it makes the whole body invalid.
            Matcher m = match(ESCAPE, body, offset);
            if (m == null) {
                return null;
            }
            if (m.group(1) != null) {
                // Finds the escape letter's position in the second string and takes the char at
                // the same position in the first, so "n" maps to a newline and "s" to a space.
                buf.append("\b\t\n\f\r \"'\\".charAt("btnfrs\"'\\".indexOf(m.group(1)))); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (m.group(2) != null) {
                // A first digit of 0 to 3 allows three digits (up to \377, which is 255), and
                // otherwise two at most; "\101" gives 'A'.
                buf.append((char) Integer.parseInt(m.group(2), 8));
            } else {
                // The pattern allows repeated u, and the four hex digits give the char code.
                buf.append((char) Integer.parseInt(m.group(3), 16));
            }
            // Continues after the whole escape, so its digits are not copied again.
            offset = m.end();
        }
        return buf.toString();
    }

    private LiteralParser() {
        throw new AssertionError();
    }
}
