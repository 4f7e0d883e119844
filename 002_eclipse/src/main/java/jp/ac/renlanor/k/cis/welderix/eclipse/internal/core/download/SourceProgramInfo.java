/*
 * A value object holding the decoded source text together with the package and type names taken
 * from it, and deriving the target file path relative to the package root. The package name is
 * never null, with an empty string standing for the default package, while a missing type name is
 * reported as "Unknown" when read. DownloadProgramJob relies on isJavaLike to accept a download
 * and on getResourcePath to place it.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.download;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * プログラムのソースとそれにまつわる情報。
 */
public class SourceProgramInfo {
	private static final String EXTENSION = ".java"; //$NON-NLS-1$
	private static final String UNKNOWN_NAME = "Unknown"; //$NON-NLS-1$
	private String document;
	private String packageName;
	private String simpleName;

	/**
	 * インスタンスを生成する。
	 *
	 * @param document プログラム
	 * @param packageName パッケージ名
	 * @param simpleName クラスの単純名; 無ければ{@code null}
	 */
	public SourceProgramInfo(String document, String packageName, String simpleName) {
		if (document == null) {
			throw new IllegalArgumentException("document is null");
		}
		if (packageName == null) {
			throw new IllegalArgumentException("packageName is null");
		}
		this.document = document;
		this.packageName = packageName;
		// A null simple name is stored as is, so that isJavaLike can tell a missing type apart
		// from one actually named Unknown.
		this.simpleName = simpleName;
	}

	/**
	 * プログラムのドキュメント表現を返す。
	 *
	 * @return ドキュメント
	 */
	public String getDocument() {
		return document;
	}

	/**
	 * パッケージ名を返す。Javaコンパイラ{@code "default"}パッケージは、空文字列で表現する。
	 *
	 * @return パッケージ名
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * クラスの単純名を返す。
	 *
	 * @return 単純名; 存在しない場合{@link #UNKNOWN_NAME}
	 */
	public String getSimpleName() {
		if (simpleName == null) {
			return UNKNOWN_NAME;
		}
		return simpleName;
	}

	/**
	 * このプログラムがjavaプログラムとみなしてよいかを返す。
	 *
	 * @return Javaプログラムの場合{@code true}
	 */
	public boolean isJavaLike() {
		// False only with neither a type nor a package; a unit with package a and no type is
		// accepted and placed as a/Unknown.java.
		if ((simpleName == null) && packageName.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * このプログラムを持つファイルの（プロジェクト相対の）ファイルパスを返す。
	 *
	 * @return ファイルパス
	 */
	public IPath getResourcePath() {
		// With package "" and type Foo the path is Foo.java; with package a.b it is a/b/Foo.java.
		if (getPackageName().isEmpty()) {
			return Path.fromPortableString(getSimpleName() + EXTENSION);
		}
		return getPackagePath().append(getSimpleName() + EXTENSION);
	}

	/**
	 * パッケージ名のパス部分を返す。
	 *
	 * @return Javaというよりはパッケージ階層のフォルダパス
	 */
	private Path getPackagePath() {
		String name = getPackageName();
		assert !name.isEmpty();
		// Dots become path separators, e.g. a.b.c becomes a/b/c.
		return new Path(name.replace('.', '/'));
	}
}
