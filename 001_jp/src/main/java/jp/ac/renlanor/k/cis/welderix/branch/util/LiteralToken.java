package jp.ac.renlanor.k.cis.welderix.branch.util;

/**
 * {@link LiteralParser}が切り出した字句です。
 */
public final class LiteralToken {

    private final LiteralTokenKind kind;

    private final String text;

    private final Object value;

    /**
     * インスタンスを生成します。
     * @param kind 字句の種類
     * @param text 字句の文字列
     * @param value リテラルの値、値を持たない場合はnull
     */
    public LiteralToken(LiteralTokenKind kind, String text, Object value) {
        this.kind = kind;
        this.text = text;
        this.value = value;
    }

    /**
     * @return 字句の種類
     */
    public LiteralTokenKind getKind() {
        return this.kind;
    }

    /**
     * @return 字句の文字列
     */
    public String getText() {
        return this.text;
    }

    /**
     * @return リテラルの値 (Integer, Long, Float, Double, Boolean, Character, String)、
     *         nullリテラルと{@link LiteralTokenKind#UNKNOWN}はnull
     */
    public Object getValue() {
        return this.value;
    }
}
