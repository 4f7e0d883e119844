/*
 * Reverses the usual parent-first order for the classes its delegates provide: loadClass asks each
 * delegate in list order and defines the first bytes returned, and only falls back to the parent
 * when none supplies the class. Classes defined this way belong to this loader, so they are
 * distinct from same-named classes that the parent loads.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 委譲先が提供するクラスを親クラスローダーより先に定義するクラスローダーです。<br>
 * 委譲先が提供しないクラスは親クラスローダーから読み込みます。
 */
public class InterceptClassLoader extends ClassLoader {
    /**
     * 委譲先
     */
    private final List<ClassLoaderDelegate> delegates;
    
    /**
     * 親クラスローダーと委譲先を指定し、そのインスタンスを生成します。
     * 
     * @param parent
     *            親クラスローダー
     * @param delegates
     *            委譲先
     * @exception IllegalArgumentException
     *                parameter is null.
     */
    public InterceptClassLoader(final ClassLoader parent, final List<ClassLoaderDelegate> delegates) {
        super(parent);
        if (delegates == null) {
            throw new IllegalArgumentException("delegates is null");
        }
        // Copying means later changes to the caller's list do not change which delegates are
        // asked.
        this.delegates = new ArrayList<>(delegates);
    }
    
    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        // Locking per name keeps two threads from defining the same class twice, which defineClass
        // would reject with a LinkageError.
        synchronized (this.getClassLoadingLock(name)) {
            // Checking classes this loader already defined first stops the delegates from being
            // asked again on a repeat lookup.
            Class<?> loaded = this.findLoadedClass(name);
            for (int i = 0; loaded == null && i < this.delegates.size(); i++) {
                final byte[] bytes = this.delegates.get(i).findClass(name);
                if (bytes != null) {
                    loaded = this.defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (loaded == null) {
                // The standard lookup asks the parent loader.
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                this.resolveClass(loaded);
            }
            return loaded;
        }
    }
}
