package jp.ac.renlanor.k.cis.welderix.branch;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.io.File;
import java.io.IOException;

/**
 * 図形を描くウィンドウを制御するコントローラです。
 */
public interface CanvasController extends PersistentControllerApi {

    /**
     * ウィンドウを作成して表示します。
     * @param config 設定
     */
    void initialize(CanvasConfig config);

    /**
     * @return 現在の設定、初期化前はnull
     */
    CanvasConfig getConfig();

    /**
     * 文字列を描画します。
     * @param x X座標
     * @param y ベースラインのY座標
     * @param string 文字列
     * @param align 寄せ方
     */
    void drawString(int x, int y, String string, HorizontalAlignment align);

    /**
     * 図形の輪郭を描画します。
     * @param shape 図形
     */
    void drawShape(Shape shape);

    /**
     * 図形を塗りつぶします。
     * @param shape 図形
     */
    void fillShape(Shape shape);

    /**
     * @return 現在の色
     */
    Color getColor();

    /**
     * 次に描く図形の色を設定します。
     * @param color 色
     */
    void setColor(Color color);

    /**
     * 描かれた全ての図形を消去します。
     */
    void clear();

    /**
     * 自動再描画の有無を設定します。
     * @param enable 自動再描画するならtrue
     */
    void setAutoRepaint(boolean enable);

    /**
     * ウィンドウを再描画します。
     */
    void forceRepaint();

    /**
     * ユーザーがクリックするまで待ちます。
     * @param message 表示するメッセージ
     * @return クリックされた位置
     * @throws InterruptedException 待機中にウィンドウが閉じられた場合
     */
    Point waitForPoint(String message) throws InterruptedException;

    /**
     * 指定の時間だけ待ちます。
     * @param milliseconds 待つ時間 (ミリ秒)
     * @throws InterruptedException 待機中にウィンドウが閉じられた場合
     */
    void waitForCountdown(long milliseconds) throws InterruptedException;

    /**
     * ダイアログで選んだ画像ファイルを読み込みます。
     * @throws IOException 読み込みに失敗した場合
     * @throws InterruptedException ファイルが選ばれなかった場合
     */
    void load() throws IOException, InterruptedException;

    /**
     * 画像ファイルを読み込みます。
     * @param source 画像ファイル
     * @throws IOException 読み込みに失敗した場合
     */
    void load(File source) throws IOException;

    /**
     * ウィンドウを破棄します。
     */
    void dispose();
}
