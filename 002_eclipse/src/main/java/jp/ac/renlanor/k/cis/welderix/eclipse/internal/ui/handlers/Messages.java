/*
 * Holds the user-visible texts of the handler commands as public static strings that NLS fills in
 * when the class is loaded, matching each field name to a key in this package's messages
 * properties bundle. Fields are grouped by the handler that reads them.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; its keys must match the field names below, so renaming a
	 * field also means renaming its key.
	 */
	private static final String BUNDLE_NAME = "jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers.messages"; //$NON-NLS-1$

	/**
	 * Private so the class is used only through its static fields, which the static block fills at
	 * class load before any handler reads them.
	 */
	private Messages() {
		// インスタンス化防止
	}

	static {
		//メッセージ初期化
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/** 空のパッケージの警告メッセージテキスト */
	public static String SubmitProgramHandler_MESSAGE_EMPTY_PACKAGE;
	/** パッケージ選択ダイアログの説明テキスト */
	public static String SubmitProgramHandler_MESSAGE_SELECT_PACKAGE;
	/** 確認ダイアログの説明テキスト */
	public static String SubmitProgramHandler_MESSAGE_CONFIRM_PACKAGE;
	/** パッケージ選択ダイアログのタイトル */
	public static String SubmitProgramHandler_TITLE_SELECT_PACKAGE;
	/** 空のパッケージの警告タイトル */
	public static String SubmitProgramHandler_TITLE_EMPTY_PACKAGE;
	/** 確認ダイアログのタイトル */
	public static String SubmitProgramHandler_TITLE_CONFIRM_PACKAGE;

	/** リソース入力ダイアログのタイトル */
	public static String DownloadProgramHandler_TITLE_INPUT_SOURCE;
	/** 保存先未存在時の警告タイトル */
	public static String DownloadProgramHandler_TITLE_NO_DESTINATION;
	/** 保存先選択ダイアログのタイトル */
	public static String DownloadProgramHandler_TITLE_SELECT_DESTINATION;
	/** 入力されたリソースが不正な場合のエラーテキスト */
	public static String DownloadProgramHandler_ERROR_SELECT_DESTINATION;
	/** リソース入力ダイアログの説明テキスト */
	public static String DownloadProgramHandler_MESSAGE_INPUT_SOURCE;
	/** 保存先未存在時の説明テキスト */
	public static String DownloadProgramHandler_MESSAGE_NO_DESTINATION;
	/** 保存先選択ダイアログの説明テキスト */
	public static String DownloadProgramHandler_MESSAGE_SELECT_DESTINATION;

	/** バージョン情報の説明テキスト */
	public static String ShowVersionHandler_MESSAGE_DIALOG;

	/** バージョン情報のタイトルテキスト */
	public static String ShowVersionHandler_TITLE_DIALOG;
}
