package jp.ac.renlanor.k.cis.welderix.branch;

/**
 * 表のセルの位置です。
 */
public class CellLocation {

    private final int row;

    private final int column;

    /**
     * インスタンスを生成します。
     * @param row 行番号 (0から)
     * @param column 列番号 (0から)
     */
    public CellLocation(int row, int column) {
        this.row = row;
        this.column = column;
    }

    /**
     * @return 行番号
     */
    public int getRow() {
        return this.row;
    }

    /**
     * @return 列番号
     */
    public int getColumn() {
        return this.column;
    }
}
