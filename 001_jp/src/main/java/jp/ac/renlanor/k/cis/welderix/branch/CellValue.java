/*
 * Holds one table cell value tagged with its kind, built only through the static of factories or
 * the shared BLANK constant. The typed accessors call check first, so reading a value as the wrong
 * kind throws IllegalStateException naming both kinds instead of failing on the cast.
 * toValueString and toLiteralString turn the value into display text or, through LiteralAnalyzer,
 * literal text, and both return the caller's blankText for a VOID cell.
 */
package jp.ac.renlanor.k.cis.welderix.branch;

import jp.ac.renlanor.k.cis.welderix.branch.util.LiteralAnalyzer;

/**
 * 表のセルの値です。値を持たないセルは{@link #BLANK}で表します。
 */
public final class CellValue {

    /**
     * 値の種類。
     */
    public enum Kind {
        /**
         * VOID is produced only by BLANK, since no factory creates it, and both string methods
         * treat it as the blank case.
         */
        INT, DOUBLE, STRING, VOID,
    }

    /** 空のセル。 */
    public static final CellValue BLANK = new CellValue(Kind.VOID, null);

    private final Kind kind;

    /**
     * A boxed Integer, a boxed Double or a String matching kind, or null for VOID; the casts in
     * the accessors rely on this pairing.
     */
    private final Object value;

    private CellValue(Kind kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * @param value 整数
     * @return 整数を持つセルの値
     */
    public static CellValue of(int value) {
        return new CellValue(Kind.INT, value);
    }

    /**
     * @param value 実数
     * @return 実数を持つセルの値
     */
    public static CellValue of(double value) {
        return new CellValue(Kind.DOUBLE, value);
    }

    /**
     * @param value 文字列
     * @return 文字列を持つセルの値
     */
    public static CellValue of(String value) {
        if (value == null) {
            // Rejecting null keeps every STRING cell holding a real string for asString and
            // toLiteralString.
            throw new IllegalArgumentException("value is null"); //$NON-NLS-1$
        }
        return new CellValue(Kind.STRING, value);
    }

    /**
     * @return 値の種類
     */
    public Kind getKind() {
        return this.kind;
    }

    /**
     * @return 整数の値
     * @throws IllegalStateException 整数でない場合
     */
    public int asInt() {
        check(Kind.INT);
        return (Integer) this.value;
    }

    /**
     * @return 実数の値
     * @throws IllegalStateException 実数でない場合
     */
    public double asDouble() {
        check(Kind.DOUBLE);
        return (Double) this.value;
    }

    /**
     * @return 文字列の値
     * @throws IllegalStateException 文字列でない場合
     */
    public String asString() {
        check(Kind.STRING);
        return (String) this.value;
    }

    /**
     * 値をそのまま文字列にして返します。
     * @param blankText 空のセルの場合に返す文字列
     * @return 値の文字列
     */
    public String toValueString(String blankText) {
        if (this.kind == Kind.VOID) {
            return blankText;
        }
        // For numbers this is the boxed value's toString, so of(3) gives "3" and of(2.5) gives
        // "2.5".
        return String.valueOf(this.value);
    }

    /**
     * 値をCSJLのリテラルにして返します。
     * @param blankText 空のセルの場合に返す文字列
     * @return リテラルの文字列
     */
    public String toLiteralString(String blankText) {
        switch (this.kind) {
        case INT:
            return LiteralAnalyzer.intLiteralOf(asInt());
        case DOUBLE:
            return LiteralAnalyzer.doubleLiteralOf(asDouble());
        case STRING:
            return LiteralAnalyzer.stringLiteralOf(asString());
        default:
            return blankText;
        }
    }

    private void check(Kind expected) {
        if (this.kind != expected) {
            throw new IllegalStateException(this.kind + " is not " + expected); //$NON-NLS-1$
        }
    }
}
