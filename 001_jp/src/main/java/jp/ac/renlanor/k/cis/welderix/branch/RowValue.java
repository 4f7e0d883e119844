/*
 * Stores one table row as a list of cells that grows on demand, plus a combined flag for a row
 * that holds a single line value in cell 0. setCell pads missing columns with BLANK and clears the
 * flag, while setLine replaces all cells with one value and sets it. getCell answers BLANK for any
 * index outside the list instead of throwing.
 */
package jp.ac.renlanor.k.cis.welderix.branch;

import java.util.ArrayList;
import java.util.List;

/**
 * 表の1行分の値です。結合された行は1つの値だけを持ち、その値はセル0として読み出されます。
 */
public class RowValue {

    private final List<CellValue> cells;

    /**
     * False for a new row; the copy constructor carries it over.
     */
    private boolean combined;

    /**
     * 空の行を生成します。
     */
    public RowValue() {
        this.cells = new ArrayList<CellValue>();
    }

    /**
     * 行の複製を生成します。
     * @param original 複製元の行
     */
    public RowValue(RowValue original) {
        if (original == null) {
            throw new IllegalArgumentException("original is null"); //$NON-NLS-1$
        }
        // The copy gets its own list, so later setCell or setLine on either row leaves the other
        // unchanged, though both share the CellValue objects.
        this.cells = new ArrayList<CellValue>(original.cells);
        this.combined = original.combined;
    }

    /**
     * セルに値を設定します。結合された行は、結合されていない行に戻ります。
     * @param index 列番号
     * @param value 値
     */
    public void setCell(int index, CellValue value) {
        if (value == null) {
            throw new IllegalArgumentException("value is null"); //$NON-NLS-1$
        }
        this.combined = false;
        // Pads with BLANK until index exists: setCell(3, v) on an empty row adds four BLANKs and
        // then replaces the last. A negative index skips the loop and set throws
        // IndexOutOfBoundsException.
        while (this.cells.size() <= index) {
            this.cells.add(CellValue.BLANK);
        }
        this.cells.set(index, value);
    }

    /**
     * @param index 列番号
     * @return セルの値、設定されていない場合は{@link CellValue#BLANK}
     */
    public CellValue getCell(int index) {
        if (index < 0 || index >= this.cells.size()) {
            return CellValue.BLANK;
        }
        return this.cells.get(index);
    }

    /**
     * @return 空でない最後のセルの列番号、空でないセルがない場合は-1
     */
    public int findLastCell() {
        // Scanning from the end skips trailing BLANK padding, so a row [INT, BLANK, BLANK] gives 0
        // and a row of only BLANKs gives -1.
        for (int i = this.cells.size() - 1; i >= 0; i--) {
            if (this.cells.get(i).getKind() != CellValue.Kind.VOID) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return 空でないセルがない場合はtrue
     */
    public boolean isEmpty() {
        return findLastCell() < 0;
    }

    /**
     * この行を、1つの値だけを持つ結合された行にします。
     * @param value 値
     */
    public void setLine(CellValue value) {
        if (value == null) {
            throw new IllegalArgumentException("value is null"); //$NON-NLS-1$
        }
        this.cells.clear();
        this.cells.add(value);
        this.combined = true;
    }

    /**
     * @return 結合された行ならtrue
     */
    public boolean isCombined() {
        return this.combined;
    }
}
