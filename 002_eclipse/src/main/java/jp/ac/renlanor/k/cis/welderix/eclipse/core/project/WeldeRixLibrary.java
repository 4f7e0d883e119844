/*
 * Finds the library jar and its source jar inside the plugin bundle, resolves each to a path on
 * disk, and pairs them with the plugin's own bundle version in a one-element list. Both lookups go
 * through the default Activator, so the plugin must already be started.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.core.project;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.Activator;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * プラグインの lib/ にある WeldeRix のライブラリです。
 */
public class WeldeRixLibrary {

	private static final IPath LIBRARY = new Path("lib/welderix-jp.jar"); //$NON-NLS-1$

	private static final IPath SOURCE = new Path("lib/welderix-jp-sources.jar"); //$NON-NLS-1$

	/**
	 * クラスパスコンテナに含めるライブラリの一覧を返します。
	 * @return ライブラリ
	 * @throws IOException ライブラリが見つからない場合
	 */
	public static List<WeldeRixLibrary> getLibraries() throws IOException {
		// The version comes from this plugin's Bundle-Version header, not from the library jar
		// itself.
		final String version = Activator.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION);
		// If either jar is missing, the whole call fails with IOException. Otherwise the list has
		// exactly one element and cannot be modified.
		return Collections.singletonList(new WeldeRixLibrary(getLibrary(LIBRARY), getLibrary(SOURCE), version));
	}

	/**
	 * プラグイン内のファイルのディスク上の絶対パスを返します。
	 * @param path プラグイン内の相対パス
	 * @return 絶対パス
	 * @throws IOException ファイルが見つからない場合
	 */
	public static IPath getLibrary(final IPath path) throws IOException {
		final Bundle bundle = Activator.getDefault().getBundle();
		// The null override map means no path variables are substituted. find returns null when
		// the bundle has no such entry.
		final URL url = FileLocator.find(bundle, path, null);
		if (url == null) {
			throw new IOException("library not found: " + path);
		}
		// toFileURL turns a bundle URL into a file: URL, which can mean extracting the entry when
		// the bundle is a packed jar. Its path becomes the returned IPath.
		return new Path(FileLocator.toFileURL(url).getPath());
	}

	private final IPath libraryPath;

	private final IPath sourcePath;

	private final String version;

	private WeldeRixLibrary(final IPath libraryPath, final IPath sourcePath, final String version) {
		this.libraryPath = libraryPath;
		this.sourcePath = sourcePath;
		this.version = version;
	}

	public IPath getLibraryPath() {
		return this.libraryPath;
	}

	public IPath getSourcePath() {
		return this.sourcePath;
	}

	public String getVersion() {
		return this.version;
	}
}
