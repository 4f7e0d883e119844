/*
 * Holds the localized strings used by the download job and the source analyzer. The static block
 * calls NLS.initializeMessages, which fills each public static String field from the properties
 * bundle named by BUNDLE_NAME, matching property keys to field names, so a field must keep the
 * exact name of its key. Format strings are filled with MessageFormat by the callers. The private
 * constructor keeps the class from being instantiated.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.download;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.download.messages"; //$NON-NLS-1$
	public static String DownloadProgramJob_ERROR_CANNOT_CREATE_FOLDER;
	public static String DownloadProgramJob_ERROR_CANNOT_LOAD;
	public static String DownloadProgramJob_ERROR_DUPLICATE;
	public static String DownloadProgramJob_ERROR_NOT_FOUND;
	public static String DownloadProgramJob_ERROR_NOT_JAVA;
	public static String DownloadProgramJob_NAME;
	public static String DownloadProgramJob_TASK;
	public static String DownloadProgramJob_TASK_COMPUTE_DESTINATION;
	public static String DownloadProgramJob_TASK_EMIT_PROGRAM;
	public static String DownloadProgramJob_TASK_FETCH_SOURCE;
	public static String DownloadProgramJob_TITLE_ERROR;
	public static String SourceProgramAnalyzer_ERROR_CANNOT_DECODE;
	public static String SourceProgramAnalyzer_TASK_ANALYZE;
	public static String SourceProgramAnalyzer_TASK_BUILD;
	public static String SourceProgramAnalyzer_TASK_DECODE;
	public static String SourceProgramAnalyzer_TASK_LOAD;
	public static String SourceProgramAnalyzer_TASK_LOAD_CONTENT;
	public static String SourceProgramAnalyzer_TASK_PARSE;
	public static String DownloadProgramJob_ERROR_CANNOT_LOAD_LOG;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
