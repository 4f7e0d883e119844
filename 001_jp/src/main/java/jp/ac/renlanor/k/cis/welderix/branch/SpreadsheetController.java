package jp.ac.renlanor.k.cis.welderix.branch;

import java.io.File;
import java.io.IOException;

/**
 * 表計算ウィンドウを制御するコントローラです。
 */
public interface SpreadsheetController extends PersistentControllerApi {

    /**
     * ウィンドウを作成して表示します。
     * @param config 設定
     */
    void initialize(SpreadsheetConfig config);

    /**
     * @return 現在の設定、初期化前はnull
     */
    SpreadsheetConfig getConfig();

    /**
     * @return 行数
     */
    int getRowCount();

    /**
     * @return 列数
     */
    int getColumnCount();

    /**
     * セルの値を返します。
     * @param location セルの位置
     * @return セルの値
     */
    CellValue get(CellLocation location);

    /**
     * セルに値を設定します。
     * @param location セルの位置
     * @param value 値
     */
    void set(CellLocation location, CellValue value);

    /**
     * 行の値の複製を返します。
     * @param rowIndex 行番号
     * @return 行の値
     */
    RowValue getRow(int rowIndex);

    /**
     * 行の値を設定します。
     * @param rowIndex 行番号
     * @param value 行の値
     */
    void setRow(int rowIndex, RowValue value);

    /**
     * 全てのセルを空にします。
     */
    void clear();

    /**
     * ユーザーがセルを選ぶまで待ちます。
     * @param message 表示するメッセージ
     * @return 選ばれたセルの位置
     * @throws InterruptedException 待機中にウィンドウが閉じられた場合
     */
    CellLocation waitForSelect(String message) throws InterruptedException;

    /**
     * ダイアログで選んだCSJLファイルを読み込みます。
     * @throws IOException 読み込みに失敗した場合
     * @throws InterruptedException ファイルが選ばれなかった場合
     */
    void load() throws IOException, InterruptedException;

    /**
     * CSJLファイルを読み込みます。
     * @param source CSJLファイル
     * @throws IOException 読み込みに失敗した場合
     */
    void load(File source) throws IOException;

    /**
     * ウィンドウを破棄します。
     */
    void dispose();
}
