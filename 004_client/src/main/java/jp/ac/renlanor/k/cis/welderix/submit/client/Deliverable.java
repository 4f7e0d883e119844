package jp.ac.renlanor.k.cis.welderix.submit.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * 成果物を表します．
 */
public interface Deliverable {
	/**
	 * "." is a single segment, so this is a valid Path. In submit() a group of "." names the
	 * temporary zip "..zip".
	 */
	Path DEFAULT_GROUP = Path.valueOf(".");
	
	/**
	 * ファイルがバイナリの場合は BINARY, テキストの場合は TEXT です．
	 */
	public enum Kind {
		/** 成果物のファイルがテキストの場合 */
		TEXT,
		/** 成果物のファイルがバイナリの場合 */
		BINARY
	};
	
	/**
	 * 返された値が BINARY の場合は getBinaryContent() を，
	 * TEXT の場合は getTextContent() を呼び出さなくてはなりません．
	 * @return 種別．
	 */
	Kind getKind();
	/**
	 * この成果物が関係する演習番号，タスク番号からなるグループです．
	 * @return グループ．
	 */
	Path getGroup();
	/**
	 * この成果物の格納先ディレクトリ，ファイル名からなるパスです．
	 * ただしグループ名は含みません．
	 * @return ファイルのパス．
	 */
	Path getPath();
	/**
	 * データが格納されたストリームを示すオブジェクトを返します．
	 * 返値の close メソッドの呼び出しは不要です．
	 * @return ストリーム．
	 * @throws IOException
	 */
	InputStream getBinaryContent() throws IOException;
	/**
	 * データが格納されたストリームを示すオブジェクトを返します．
	 * 返値の close メソッドの呼び出しは不要です．
	 * @return ストリーム．
	 * @throws IOException
	 */
	Reader getTextContent() throws IOException;
}
