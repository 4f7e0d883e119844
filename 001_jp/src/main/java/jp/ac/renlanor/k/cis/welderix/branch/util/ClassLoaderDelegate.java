/*
 * Supplies class bytes to InterceptClassLoader: findClass turns a binary name into a resource
 * path, asks the subclass's findResource for a URL and reads the whole stream. A null URL means
 * this delegate does not provide the class.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

/**
 * {@link InterceptClassLoader}にクラスファイルを提供する委譲先です。
 */
public abstract class ClassLoaderDelegate {
    /**
     * 指定のバイナリ名のクラスファイルを読み込みます。
     * 
     * @param binaryName
     *            クラスのバイナリ名
     * @return クラスファイルの内容、提供しない場合はnull
     * @exception UncheckedIOException
     *                クラスファイルを読み込めない
     */
    protected byte[] findClass(final String binaryName) {
        // For example "a.b.C" becomes "a/b/C.class", and a nested class keeps its "$", as in
        // "a/b/C$D.class".
        final URL resource = this.findResource(binaryName.replace('.', '/') + ".class");
        if (resource == null) {
            return null;
        }
        try (InputStream in = resource.openStream()) {
            return in.readAllBytes();
        } catch (final IOException e) {
            // Wrapped as unchecked because findClass declares no checked exceptions; it escapes
            // through InterceptClassLoader.loadClass.
            throw new UncheckedIOException(e);
        }
    }
    
    /**
     * 指定のパスのリソースを探します。
     * 
     * @param path
     *            リソースのパス
     * @return リソースの位置、提供しない場合はnull
     */
    protected abstract URL findResource(String path);
}
