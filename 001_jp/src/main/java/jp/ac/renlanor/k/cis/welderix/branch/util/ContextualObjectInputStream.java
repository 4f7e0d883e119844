/*
 * Deserializes objects while resolving each class name in the stream through a given class loader
 * instead of the one ObjectInputStream would choose. Classes that loader cannot find still go
 * through the standard lookup.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * 指定のクラスローダーでクラスを解決するオブジェクト入力ストリームです。
 */
public class ContextualObjectInputStream extends ObjectInputStream {
    /**
     * クラスを解決するクラスローダー
     */
    private final ClassLoader classLoader;
    
    /**
     * 入力ストリームとクラスローダーを指定し、そのインスタンスを生成します。
     * 
     * @param in
     *            入力ストリーム
     * @param classLoader
     *            クラスを解決するクラスローダー
     * @throws IOException
     *             ストリームヘッダーを読み込めない
     */
    public ContextualObjectInputStream(final InputStream in, final ClassLoader classLoader) throws IOException {
        super(in);
        // Set after super(in), which reads only the stream header and resolves no classes.
        this.classLoader = classLoader;
    }
    
    @Override
    protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            // Passing false defers static initialization of the class until it is used; a
            // ClassNotFoundException here does not fail the read, because the superclass's
            // resolveClass gets the name next.
            return Class.forName(desc.getName(), false, this.classLoader);
        } catch (final ClassNotFoundException e) {
            // プリミティブ型などは既定の方法で解決する
            return super.resolveClass(desc);
        }
    }
}
