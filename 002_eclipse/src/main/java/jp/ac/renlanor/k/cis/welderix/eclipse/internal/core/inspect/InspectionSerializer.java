/*
 * Writes one CSV row per node while the caller walks the tree: enter pushes a node onto the path,
 * write emits the row for the most recently entered node, and exit pops it. Calls must be
 * balanced, and write needs at least one entered node. A row holds the path descriptions joined by
 * the separator, the kind name and the size, which is left empty when negative, ending in CRLF.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * 検査結果のノードをCSVの行として書き出す。
 * {@link #enter(InspectionNode)}したノードの経路を覚えておき、{@link #write()}で最後に
 * enterしたノードの行 (経路, 種類, サイズ) を書く。
 */
public class InspectionSerializer {

	private static final String LINE_SEPARATOR = "\r\n"; //$NON-NLS-1$

	private final Writer writer;

	/** 経路の説明をつなぐ区切り */
	private final String separator;

	private final List<InspectionNode> path = new ArrayList<InspectionNode>();

	/**
	 * 新規に作成する。
	 *
	 * @param writer 書き出し先
	 * @param separator 経路の説明をつなぐ区切り
	 */
	public InspectionSerializer(Writer writer, String separator) {
		this.writer = writer;
		this.separator = separator;
	}

	public void enter(InspectionNode node) {
		path.add(node);
	}

	public void exit() {
		// Calling exit more times than enter throws IndexOutOfBoundsException on the empty path.
		path.remove(path.size() - 1);
	}

	/**
	 * 最後にenterしたノードの行を書き出す。
	 *
	 * @throws IOException 書き出しに失敗した場合
	 */
	public void write() throws IOException {
		StringBuilder buf = new StringBuilder();
		// With separator "/" and the path "list", "A", "Foo", the first field becomes "list/A/Foo"
		// before quoting.
		for (InspectionNode node : path) {
			if (buf.length() > 0) {
				buf.append(separator);
			}
			buf.append(node.getDescription());
		}
		// The row describes the last entered node, and an empty path throws
		// IndexOutOfBoundsException here.
		InspectionNode node = path.get(path.size() - 1);
		writer.write(quote(buf.toString()));
		writer.write(',');
		writer.write(quote(node.getKind().name()));
		writer.write(',');
		// Groups and missing types have a negative size, so their row ends with an empty field:
		// "list/A,ERROR," instead of "list/A/Foo,OK,120".
		if (node.getSize() >= 0) {
			writer.write(String.valueOf(node.getSize()));
		}
		writer.write(LINE_SEPARATOR);
	}

	public void close() throws IOException {
		// Closes the writer given to the constructor, so the serializer must not be used
		// afterwards.
		writer.close();
	}

	/**
	 * カンマ, 引用符, 改行を含むフィールドを引用符で囲む。中の引用符は二重にする。
	 */
	private static String quote(String field) {
		// Fields without a comma, quote, CR or LF are written unchanged. a,b"c becomes "a,b""c".
		// Kind names never need quoting.
		if (field.indexOf(',') < 0 && field.indexOf('"') < 0
				&& field.indexOf('\r') < 0 && field.indexOf('\n') < 0) {
			return field;
		}
		return '"' + field.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
