/*
 * Adds two bundled archives, SDLOADER and ASM, to the standard Java launch classpath used for the
 * web application. computeUnresolvedClasspath takes the entries that the standard provider builds
 * from the launch configuration. It then appends the entries from getWebAppContainer, so the
 * project's own entries come first and the two archives come last. If either archive cannot be
 * located, a CoreException is thrown and no classpath is returned.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.webapp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.ac.renlanor.k.cis.welderix.eclipse.core.project.WeldeRixLibrary;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.StandardClasspathProvider;

/**
 * Web アプリケーションのクラスパスを提供するクラスです。
 * 以下のクラスパスを追加して返却します。
 * <ul>
 * <li>プロジェクト内部のクラスパス</li>
 * <li>Java ランタイム標準のクラスパス</li>
 * <li>SDLOADER</li>
 * <li>ASM</li>
 * </ul>
 */
public class WebAppClasspathProvider extends StandardClasspathProvider {

    /** このクラスパスプロバイダの ID です。 */
    public static final String ID =
            "jp.ac.renlanor.k.cis.welderix.eclipse.webappClasspathProvider"; //$NON-NLS-1$

    /**
     * ランタイムのクラスパスに含める SDLOADER のパス
     */
    private static final IPath LIB_SDLOADER =
            new Path("lib/sdloader-v0_3_04.jar"); //$NON-NLS-1$

    /**
     * ランタイムのクラスパスに含める ASM のパス
     */
    private static final IPath LIB_ASM = new Path("lib/asm-9.7.1.jar"); //$NON-NLS-1$

    /**
     * {@inheritDoc}
     */
    @Override
    public IRuntimeClasspathEntry[] computeUnresolvedClasspath(ILaunchConfiguration configuration)
            throws CoreException {
        // A mutable list joins the superclass array with the archive list. Order is kept as added:
        // for example, three standard entries give a five-element array with SDLOADER at index 3
        // and ASM at index 4.
        List<IRuntimeClasspathEntry> results = new ArrayList<IRuntimeClasspathEntry>();
        Collections.addAll(results, super.computeUnresolvedClasspath(configuration));
        results.addAll(getWebAppContainer());

        return results.toArray(new IRuntimeClasspathEntry[results.size()]);
    }

    /**
     * Web アプリケーションの実行時コンテナを取得します。
     * @return クラスパスのエントリ
     * @throws CoreException ライブラリを利用できない場合
     */
    private List<IRuntimeClasspathEntry> getWebAppContainer() throws CoreException {
        try {
            // Both library paths are resolved before the list is built, so an IOException from
            // either lookup returns neither entry. The order here, SDLOADER then ASM, is the order
            // they take on the classpath.
            return Arrays.asList(new IRuntimeClasspathEntry[] {
                    JavaRuntime.newArchiveRuntimeClasspathEntry(WeldeRixLibrary
                            .getLibrary(LIB_SDLOADER)),
                    JavaRuntime.newArchiveRuntimeClasspathEntry(WeldeRixLibrary
                            .getLibrary(LIB_ASM)),
            });
        } catch (IOException e) {
            // The IOException is wrapped in an error status with the original cause attached, so
            // callers of computeUnresolvedClasspath see only CoreException.
            throw new CoreException(new Status(
                    IStatus.ERROR,
                    "welderix-eclipse", //$NON-NLS-1$
                    "Web\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u30b3\u30f3\u30c6\u30ca\u3092\u5229\u7528\u3067\u304d\u307e\u305b\u3093",
                    e));
        }
    }

}
