/*
 * Each constant carries the fraction of a string's width to shift it left, so CENTER (0.5) moves a
 * 100-wide string 50 to the left.
 */
package jp.ac.renlanor.k.cis.welderix.branch;

/**
 * 文字列の横方向の寄せ方です。
 */
public enum HorizontalAlignment {

    /** 左寄せ。 */
    LEFT(0.0),

    /** 中央寄せ。 */
    CENTER(0.5),

    /** 右寄せ。 */
    RIGHT(1.0),
    ;

    /**
     * 文字列を左へずらす量の、文字列の幅に対する割合。
     */
    public final double ratio;

    private HorizontalAlignment(double ratio) {
        this.ratio = ratio;
    }
}
