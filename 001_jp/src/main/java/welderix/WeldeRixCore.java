/*
 * Supplies shared helpers for the package's public classes, such as Canvas. createApi finds a
 * controller implementation through ServiceLoader, using the owner class's class loader. smartify
 * and exit build throwables meant for the program's author and pass each through trim, which drops
 * leading stack frames first of this class and then of the owner class, so the trace starts at the
 * caller's line. The owner is fixed at construction and is required by both steps.
 */
package welderix;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 公開クラス ({@link Canvas}など) が共通に使うユーティリティです。
 */
class WeldeRixCore {

    /** このユーティリティを使うクラス。 */
    private final Class<?> owner;

    /**
     * インスタンスを生成します。
     * @param owner このユーティリティを使うクラス
     */
    WeldeRixCore(Class<?> owner) {
        // A null owner would break the class loader lookup in createApi and the frame matching in
        // trim, so it is rejected up front.
        if (owner == null) {
            throw new IllegalArgumentException("owner is null"); //$NON-NLS-1$
        }
        this.owner = owner;
    }

    /**
     * META-INF/services に登録された、コントローラの実装を生成します。
     * @param api コントローラのインターフェース
     * @return 生成した実装
     * @throws IllegalStateException 実装が登録されていない場合
     */
    <T> T createApi(Class<T> api) {
        Iterator<T> iter = ServiceLoader.load(api, this.owner.getClassLoader()).iterator();
        if (iter.hasNext() == false) {
            throw new IllegalStateException(api.getName());
        }
        return iter.next();
    }

    /**
     * 利用者に見せる例外を返します。例外のメッセージ (無い場合は例外の種類) を持ち、
     * スタックトレースは利用者のクラスからの呼び出し位置から始まります。
     * @param e 発生した例外
     * @return スローする例外
     */
    RuntimeException smartify(Exception e) {
        String message = e.getMessage();
        if (message == null) {
            message = e.getClass().getName();
        }
        return trim(new ExecutionException(message));
    }

    /**
     * 待機中にウィンドウが閉じられた場合に、プログラムを終了させるエラーを返します。
     * @param e 待機を中断した例外
     * @return スローするエラー
     */
    Error exit(InterruptedException e) {
        return trim(new Exit());
    }

    /**
     * このクラスと所有者のクラスのフレームを、スタックトレースの先頭から取り除きます。
     */
    private <T extends Throwable> T trim(T t) {
        StackTraceElement[] trace = t.getStackTrace();
        int start = 0;
        while (start < trace.length && trace[start].getClassName().equals(WeldeRixCore.class.getName())) {
            start++;
        }
        while (start < trace.length && trace[start].getClassName().equals(this.owner.getName())) {
            start++;
        }
        // If every frame belongs to these two classes, the trace is left whole rather than made
        // empty.
        if (start < trace.length) {
            t.setStackTrace(Arrays.copyOfRange(trace, start, trace.length));
        }
        return t;
    }
}
