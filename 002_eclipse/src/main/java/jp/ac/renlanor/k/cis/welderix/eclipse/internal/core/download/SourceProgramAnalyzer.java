/*
 * Turns a downloaded byte stream into a SourceProgramInfo. It reads every byte, picks the first
 * candidate charset whose decode/encode round trip reproduces those bytes exactly, parses the text
 * with the JDT AST parser in the project's context, and extracts the package name and the main
 * type name. analyze is the only public entry point and runs load, parse and build in that order,
 * with 50/30/20 progress. The candidate charsets are fixed once in the static initializer, and
 * cancellation is checked between the steps and surfaces as OperationCanceledException.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PackageDeclaration;

/**
 * ソースプログラムの解析をするクラス。
 */
public class SourceProgramAnalyzer {
	/** デコードする文字セット一覧，優先順位が高い順 */
	private static final List<Charset> CHARSETS;

	static {
		// Order sets priority: UTF-8 first, then the workspace encoding, MS932, EUC-JP and finally
		// the platform default. addEncoding skips duplicates, so a UTF-8 workspace does not add
		// UTF-8 a second time.
		List<Charset> charsets = new ArrayList<Charset>();
		addEncoding("UTF-8", charsets); //$NON-NLS-1$
		addEncoding(ResourcesPlugin.getEncoding(), charsets);
		addEncoding("MS932", charsets); //$NON-NLS-1$
		addEncoding("EUC-JP", charsets); //$NON-NLS-1$
		addEncoding(Charset.defaultCharset().name(), charsets);
		CHARSETS = Collections.unmodifiableList(charsets);
	}

	/**
	 * 指定の{@link Charset}を追加。
	 *
	 * @param name -
	 * @param target -
	 */
	private static void addEncoding(String name, List<Charset> target) {
		// Null or unsupported names are skipped silently, so the list holds only usable charsets,
		// without repeats.
		if ((name != null) && Charset.isSupported(name)) {
			Charset cs = Charset.forName(name);
			if (!target.contains(cs)) {
				target.add(cs);
			}
		}
	}

	/**
	 * invisible.
	 */
	private SourceProgramAnalyzer() {
		// Throwing, rather than leaving the constructor empty, stops instantiation even through
		// reflection.
		throw new AssertionError();
	}

	/**
	 * 指定の入力ストリームからプログラムを解析する。プログラムの中身は、「{@link java.lang.String}」値に
	 * 変換される。進捗: 100
	 *
	 * @param monitor 進行監視モニタ
	 * @param project ソースを読み出すJavaプロジェクト; ASTを解析するのに利用
	 * @param input 読み出し元
	 * @return プログラムの情報
	 * @throws IOException 入出力エラーが発生した場合
	 */
	public static SourceProgramInfo analyze(IProgressMonitor monitor, IJavaProject project,
			InputStream input) throws IOException {
		if (monitor == null) {
			throw new IllegalArgumentException("monitor is null");
		}
		if (project == null) {
			throw new IllegalArgumentException("project is null");
		}
		if (input == null) {
			throw new IllegalArgumentException("input is null");
		}

		monitor.beginTask(Messages.SourceProgramAnalyzer_TASK_ANALYZE, 100);
		try {
			String document = load(new SubProgressMonitor(monitor, 50), input);
			CompilationUnit unit = parse(new SubProgressMonitor(monitor, 30), project, document);
			return build(new SubProgressMonitor(monitor, 20), document, unit);
		} finally {
			monitor.done();
		}
	}

	/**
	 * 文字列としてデコードしたファイルを返す。進捗: 10
	 *
	 * @param monitor 進捗モニタ
	 * @param input 入力ファイル
	 * @return デコードした文字列
	 * @throws IOException 読み出しに失敗した場合。すべてのエンコードが失敗した場合も含む
	 */
	private static String load(IProgressMonitor monitor, InputStream input) throws IOException {
		assert monitor != null;
		assert input != null;

		monitor.beginTask(Messages.SourceProgramAnalyzer_TASK_LOAD, 10);
		try {
			// Progress is split evenly between reading the raw bytes and decoding them.
			byte[] content = loadBytes(new SubProgressMonitor(monitor, 5), input);
			return toDocument(new SubProgressMonitor(monitor, 5), content);
		} finally {
			monitor.done();
		}
	}

	/**
	 * バイナリとして指定の入力ストリームを読み込む。進捗: 5
	 *
	 * @param monitor 進捗モニタ
	 * @param input 入力ファイル
	 * @return 読み出したコンテンツ
	 * @throws IOException 読み出しに失敗した場合
	 */
	private static byte[] loadBytes(IProgressMonitor monitor, InputStream input) throws IOException {
		assert monitor != null;
		assert input != null;

		monitor.beginTask(Messages.SourceProgramAnalyzer_TASK_LOAD_CONTENT, 5);
		try {
			// Reads in 1024-byte chunks into a buffer that starts at 32 KB and grows as needed;
			// each chunk reports one unit of work.
			ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
			byte[] bytes = new byte[1024];

			while (true) {
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				int read = input.read(bytes);
				if (read == -1) {
					break;
				}
				out.write(bytes, 0, read);
				monitor.worked(1);
			}
			return out.toByteArray();
		} finally {
			monitor.done();
			// The stream is closed here whether reading succeeds or fails.
			input.close();
		}
	}

	/**
	 * 候補の文字セットを順に試してドキュメントにデコードする。
	 *
	 * @param monitor 進捗モニタ
	 * @param content プログラムのコンテンツ
	 * @return デコードしたドキュメント
	 * @throws IOException すべての文字セットでデコードに失敗した場合
	 */
	private static String toDocument(IProgressMonitor monitor, byte[] content) throws IOException {
		assert monitor != null;
		assert content != null;

		monitor.beginTask(Messages.SourceProgramAnalyzer_TASK_DECODE, CHARSETS.size());
		try {
			// The first charset that round-trips wins, so list order decides between charsets that
			// both accept the bytes; e.g. pure ASCII bytes round-trip in UTF-8, so UTF-8 is
			// chosen.
			for (Charset cs : CHARSETS) {
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				String document = toDocument(content, cs);
				if (document != null) {
					return document;
				}
				monitor.worked(1);
			}
			// Reached only when no candidate reproduces the bytes; runInWorkspace reports it as a
			// load failure.
			throw new IOException(Messages.SourceProgramAnalyzer_ERROR_CANNOT_DECODE);
		} finally {
			monitor.done();
		}
	}

	/**
	 * 指定の文字セットによって、ドキュメントにデコードする。デコードした結果をさらにエンコードして、
	 * 返りが同じならばデコードに成功とする。
	 *
	 * @param content プログラムのコンテンツ
	 * @param charset 文字セット
	 * @return ドキュメント; 失敗の場合{@code null}
	 */
	private static String toDocument(byte[] content, Charset charset) {
		assert content != null;
		assert charset != null;

		// Malformed input is replaced rather than rejected by new String, so failure shows up only
		// on re-encoding: a lone byte 0x82 decoded as UTF-8 becomes U+FFFD, which encodes as three
		// bytes, so the lengths differ.
		String text = new String(content, charset);
		byte[] restore = text.getBytes(charset);

		// Comparing lengths first rejects most mismatches without scanning the bytes.
		if (content.length != restore.length) {
			return null;
		}
		for (int i = 0; i < content.length; i++) {
			if (content[i] != restore[i]) {
				return null;
			}
		}
		return text;
	}

	/**
	 * ソースを解析する。
	 *
	 * @param monitor 進捗モニタ
	 * @param project プロジェクト
	 * @param document プログラム
	 * @return 解析結果
	 */
	private static CompilationUnit parse(IProgressMonitor monitor, IJavaProject project,
			String document) {
		assert monitor != null;
		assert project != null;
		assert document != null;

		monitor.beginTask(Messages.SourceProgramAnalyzer_TASK_PARSE, 10);
		try {
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			// The project supplies compiler options and the classpath for the parse; JLS3 fixes
			// the language level of the AST.
			ASTParser parser = ASTParser.newParser(AST.JLS3);
			parser.setProject(project);
			parser.setKind(ASTParser.K_COMPILATION_UNIT);
			parser.setSource(document.toCharArray());
			monitor.worked(1);
			ASTNode node = parser.createAST(new SubProgressMonitor(monitor, 9));
			// The cast holds because the parser kind was set to K_COMPILATION_UNIT.
			return (CompilationUnit) node;
		} finally {
			monitor.done();
		}
	}

	/**
	 * プログラムの情報を組み立てる。
	 *
	 * @param monitor 進行モニタ
	 * @param document プログラム
	 * @param unit AST
	 * @return 解析結果
	 */
	private static SourceProgramInfo build(IProgressMonitor monitor, String document,
			CompilationUnit unit) {
		assert monitor != null;
		assert document != null;
		assert unit != null;

		monitor.beginTask(Messages.SourceProgramAnalyzer_TASK_BUILD, 10);
		try {
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			String packageName = getPackageName(unit);
			String name = getSimpleName(unit);

			// The simple name may be null here when the unit declares no type; SourceProgramInfo
			// accepts that.
			return new SourceProgramInfo(document, packageName, name);
		} finally {
			monitor.done();
		}
	}

	/**
	 * プログラムのパッケージ名を返す。
	 *
	 * @param unit プログラム
	 * @return パッケージ名; 無ければ空文字列
	 */
	private static String getPackageName(CompilationUnit unit) {
		assert unit != null;

		PackageDeclaration packageDecl = unit.getPackage();
		// The default package is represented by an empty string, which SourceProgramInfo treats as
		// having no package folder.
		if (packageDecl == null) {
			return ""; //$NON-NLS-1$
		}
		return packageDecl.getName().getFullyQualifiedName();
	}

	/**
	 * プログラムの単純名を返す。主となるクラスは、最初の公開型宣言とし、無ければ最初の型宣言とする。
	 *
	 * @param unit プログラム
	 * @return 単純名; 型宣言が存在しない場合{@code null}
	 */
	private static String getSimpleName(CompilationUnit unit) {
		assert unit != null;

		// Only top-level type declarations are in this list.
		List<AbstractTypeDeclaration> types = unit.types();
		if (types.isEmpty()) {
			return null;
		}
		// The first public type wins, otherwise the first type: "class A {} public class B {}"
		// gives B, and "class A {} class B {}" gives A.
		for (AbstractTypeDeclaration type : types) {
			if (Modifier.isPublic(type.getModifiers())) {
				return type.getName().getIdentifier();
			}
		}
		return types.get(0).getName().getIdentifier();
	}
}
