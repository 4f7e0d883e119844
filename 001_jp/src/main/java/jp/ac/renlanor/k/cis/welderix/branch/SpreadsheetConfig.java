package jp.ac.renlanor.k.cis.welderix.branch;

/**
 * 表計算ウィンドウの設定です。
 */
public class SpreadsheetConfig {

    /** 行数。 */
    public final int rowCount;

    /** 列数。 */
    public final int columnCount;

    /**
     * インスタンスを生成します。
     * @param rowCount 行数
     * @param columnCount 列数
     */
    public SpreadsheetConfig(int rowCount, int columnCount) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }
}
