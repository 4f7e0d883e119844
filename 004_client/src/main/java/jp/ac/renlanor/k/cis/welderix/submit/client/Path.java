/*
 * Immutable, non-empty sequence of name segments that prints with '/' between them, built either
 * from a list or by splitting a slash-separated string. valueOf and isValidPathString both use
 * toSegments to split and indexOfEmptySegmentStart to find the first empty segment, so they accept
 * and reject the same strings. The constructor enforces the invariants (no null, no empty segment,
 * no separator inside a segment) and stores an unmodifiable copy. append and subPath build new
 * instances from existing segment lists, and equals and hashCode depend on segment equality alone.
 */
package jp.ac.renlanor.k.cis.welderix.submit.client;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class Path implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final char SEPARATOR = '/';
	
	/**
	 * Never empty after construction, so getFirst, getLast and toString(String) need no emptiness
	 * check.
	 */
	private List<String> segments;
	
	public Path(List<String> segments) {
		if(segments == null) {
			throw new IllegalArgumentException("segments must not be null");
		}
		if(segments.contains(null)) {
			throw new IllegalArgumentException("segments.contains(null)");
		}
		if(segments.isEmpty()) {
			throw new IllegalArgumentException("segments.isEmpty()");
		}
		for(String s : segments) {
			if(s.indexOf(SEPARATOR) >= 0) {
				throw new IllegalArgumentException(MessageFormat.format(
						"\"{0}\" contains separator character ({1})", s, SEPARATOR));
			}
			if(s.length() == 0) {
				throw new IllegalArgumentException(MessageFormat.format(
						"\"{0}\" contains an empty segment", segments));
			}
		}
		// Copying before wrapping means later changes to the caller's list, including the parent
		// list behind a subList view passed in by subPath, do not reach this instance.
		this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
	}
	
	public String getFirst() {
		return segments.get(0);
	}
	
	public String getLast() {
		return segments.get(segments.size() - 1);
	}
	
	/** このインスタンスのパスに対し，指定されたパスを連結した結果を返します．*/
	public Path append(Path path) {
		if(path == null) {
			throw new IllegalArgumentException("path must not be null");
		}
		// Both inputs already satisfy the invariants, so the concatenation always passes the
		// constructor; "a/b" appended with "c" gives "a/b/c".
		List<String> results = new ArrayList<>(path.segments.size() + this.segments.size());
		results.addAll(this.segments);
		results.addAll(path.segments);
		return new Path(results);
	}
	
	/** このインスタンスのパスの一部を取り出します．*/
	public Path subPath(int start, int end) {
		final int size = this.segments.size();
		// end is exclusive and start == end is rejected because the result would be empty: for
		// a/b/c, subPath(1,3) gives b/c while subPath(1,1) or subPath(0,4) throws.
		if(size >= end && end > start && start >= 0) {
			return new Path(segments.subList(start, end));
		} else {
			throw new IllegalArgumentException();
		}
	}
	/** このインスタンスのパスの一部を取り出します．*/
	public Path subPath(int start) {
		final int end = this.segments.size();
		// Equivalent to subPath(start, size); a start equal to the size throws because no segment
		// would remain.
		if(end > start && start >= 0) {
			return new Path(segments.subList(start, end));
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/** このインスタンスが表すパスが path で示されるパスから始まる場合のみ true を返します．
	 * @param path
	 * @return このインスタンスが表すパスが path で示されるパスから始まる場合のみ true 
	 */
	public boolean startsWith(Path path) {
		if(path == null) {
			throw new IllegalArgumentException("path must not be null");
		}
		List<String> another = path.segments;
		
		// A longer prefix cannot match, and this check keeps get(i) in range for the loop below.
		if(this.segments.size() < another.size()) {
			return false;
		}
		
		int n = another.size();
		for(int i = 0; i < n; i++) {
			if(! this.segments.get(i).equals(another.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	/** このインスタンスが表すパスが path で示されるパスで終わる場合のみ true を返します．*/
	public boolean endsWith(Path path) {
		if(path == null) {
			throw new IllegalArgumentException("path must not be null");
		}
		List<String> another = path.segments;
		
		if(this.segments.size() < another.size()) {
			return false;
		}
		
		// offset aligns the tails: for a/b/c tested against b/c, offset is 1, so indices 1 and 2
		// are compared with 0 and 1.
		int offset = this.segments.size() - another.size(); 
		int n = another.size();
		for(int i = 0; i < n; i++) {
			if(! this.segments.get(i + offset).equals(another.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * スラッシュ区切りのパスが valueOf() で妥当に変換できるならば true で
	 * そうでないならば false です．
	 * @param slashSeparatedPath
	 */
	public static boolean isValidPathString(String slashSeparatedPath) {
		if(slashSeparatedPath == null) {
			throw new IllegalArgumentException("slashSeparatedPath must not be null");
		}
		
		// 長さゼロの場合は無効です．
		if(slashSeparatedPath.length() == 0) {
			return false;
		}
		
		// Splitting keeps empty pieces, so leading, trailing or doubled slashes become empty
		// segments that the next check catches.
		LinkedList<String> segments = toSegments(slashSeparatedPath);
		
		// 空の構成要素がある場合は無効です．
		int emptyAt = indexOfEmptySegmentStart(segments);
		if(emptyAt >= 0) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * スラッシュ区切りのパスからパスを生成します．
	 * "/" で始まる文字列はパスとして認められません．
	 * "//" や末尾の "/" が含まれている場合もエラーです．
	 * @param slashSeparatedPath
	 */
	public static Path valueOf(String slashSeparatedPath) {
		if(slashSeparatedPath == null) {
			throw new IllegalArgumentException("slashSeparatedPath must not be null");
		}
		// 長さゼロの場合はエラーとします．
		if(slashSeparatedPath.isEmpty()) {
			throw new IllegalArgumentException("slashSeparatedPath.isEmpty()");
		}
		
		LinkedList<String> segments = toSegments(slashSeparatedPath);
		
		// emptyAt is a character index into the input: for "abc/d//e" the segments are abc, d, "",
		// e, and the empty one starts at 6.
		int emptyAt = indexOfEmptySegmentStart(segments);
		if(emptyAt >= 0) {
			throw new IllegalArgumentException(MessageFormat.format(
					"\"{0}\" contains an empty segment at {1}", slashSeparatedPath, emptyAt));
		}
		
		return new Path(segments);
	}
	/**
	 * 空の文字列の構成要素がある場合は，その位置の文字列上のインデックス，
	 * そうでない場合は -1 を返します．
	 * 複数の空の文字列がある場合は最初の1つです．
	 * 
	 * @param segments not null
	 * segments must not contain separator character
	 */
	private static int indexOfEmptySegmentStart(List<String> segments) {
		int offset = 0;
		for(String segment : segments) {
			int length = segment.length();
			if(length == 0) {
				// 可能性① （最初の構成要素が空の場合）： "/abc" 
				// 可能性② （最後の構成要素が空の場合）： "abc/" 
				// 可能性③ （二重のスラッシュ）：          "abc//def" 
				return offset;
			}
			// The +1 counts the separator that followed this segment in the source string, which
			// is why the index is only meaningful for lists produced by toSegments.
			offset += length + 1;
		}
		
		return -1;
	}

	private static LinkedList<String> toSegments(String path) {
		assert path != null;
		
		LinkedList<String> results = new LinkedList<>();
		// Yields one more element than there are separators: "a/b" gives [a, b], "/a" gives ["",
		// a], "a/" gives [a, ""].
		for(int start = 0; ;) {
			int separate = path.indexOf(SEPARATOR, start);
			if(separate >= 0) {
				results.add( path.substring(start, separate) ); // 文字列を一部取り出します．
				start = separate + 1; // 取り出した区切り文字の次から探します．
			} else {
				// 最後の区切り文字の後ろから末尾までの文字を追加します．
				results.add( path.substring(start) );
				break;
			}
		}
		return results;
	}
	
	/**
	 * The returned list is unmodifiable, so callers can read it but cannot alter this Path.
	 */
	public List<String> getSegments() {
		return segments;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends only on the segment list, which keeps it consistent with equals.
		result = prime * result + segments.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		Path other = (Path) obj;
		if(!segments.equals(other.segments)) {
			return false;
		}
		return true;
	}
	
	public String toString(String segmentSeparator) {
		if(segmentSeparator == null) {
			throw new IllegalArgumentException("segmentSeparator must not be null");
		}
		Iterator<String> iter = segments.iterator();
		// Holds because the constructor rejects empty lists.
		assert iter.hasNext();
		StringBuilder buf = new StringBuilder();
		buf.append(iter.next());
		while(iter.hasNext())
		{
			buf.append(segmentSeparator);
			buf.append(iter.next());
		}
		return buf.toString();
	}
	
	@Override
	public String toString() {
		// With '/' as the separator, the output is a string that valueOf turns back into an equal
		// Path.
		return toString(String.valueOf(SEPARATOR));
	}
}
