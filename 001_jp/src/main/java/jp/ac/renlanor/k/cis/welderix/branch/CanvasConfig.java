package jp.ac.renlanor.k.cis.welderix.branch;

/**
 * キャンバスの設定です。
 */
public class CanvasConfig {

    /** 描画領域の幅。 */
    public final int width;

    /** 描画領域の高さ。 */
    public final int height;

    /**
     * インスタンスを生成します。
     * @param width 幅
     * @param height 高さ
     */
    public CanvasConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
