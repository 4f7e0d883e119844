/*
 * Renders int, double and String values as Java literal text, as CellValue.toLiteralString uses
 * them. Numbers go through the standard toString methods, and strings are quoted with a
 * per-character escape.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

/**
 * 値をJavaのリテラル表記に変換します。
 */
public final class LiteralAnalyzer {

    /**
     * @param value 整数
     * @return 整数リテラル、負の数は先頭にマイナスが付く
     */
    public static String intLiteralOf(int value) {
        return Integer.toString(value);
    }

    /**
     * @param value 実数
     * @return 実数リテラル
     */
    public static String doubleLiteralOf(double value) {
        // For example 1.5 gives "1.5" and 1e10 gives "1.0E10".
        return Double.toString(value);
    }

    /**
     * 引用符、バックスラッシュ、改行などをエスケープした文字列リテラルを返します。
     * @param value 文字列
     * @return 文字列リテラル
     */
    public static String stringLiteralOf(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value is null"); //$NON-NLS-1$
        }
        StringBuilder buf = new StringBuilder();
        // The value is wrapped in double quotes, so an empty string gives a literal of just two
        // quotes.
        buf.append('"');
        // Walks UTF-16 chars, so a character outside the Basic Multilingual Plane is copied as its
        // two surrogates unchanged.
        for (char c : value.toCharArray()) {
            switch (c) {
            case '"':
                buf.append("\\\""); //$NON-NLS-1$
                break;
            case '\\':
                buf.append("\\\\"); //$NON-NLS-1$
                break;
            case '\n':
                buf.append("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                buf.append("\\r"); //$NON-NLS-1$
                break;
            case '\t':
                buf.append("\\t"); //$NON-NLS-1$
                break;
            case '\b':
                buf.append("\\b"); //$NON-NLS-1$
                break;
            case '\f':
                buf.append("\\f"); //$NON-NLS-1$
                break;
            default:
                // その他の制御文字は8進エスケープにする
                if (c < 0x20 || c == 0x7f) {
                    // Always three octal digits, so char 0x01 becomes \001 and DEL becomes \177,
                    // and a digit that follows cannot be read as part of the escape.
                    buf.append(String.format("\\%03o", (int) c)); //$NON-NLS-1$
                } else {
                    buf.append(c);
                }
            }
        }
        buf.append('"');
        return buf.toString();
    }

    private LiteralAnalyzer() {
        throw new AssertionError();
    }
}
