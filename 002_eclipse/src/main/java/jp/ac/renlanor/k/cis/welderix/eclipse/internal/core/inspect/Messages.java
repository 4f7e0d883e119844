/*
 * Holds the localized texts of the project verification job: when the class loads, Eclipse NLS
 * reads the messages bundle and assigns each public static String field the bundle entry whose key
 * matches that field's name.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect.messages"; //$NON-NLS-1$
	public static String VerifyProjectJob_ERROR_CANNOT_READ;
	public static String VerifyProjectJob_ERROR_CANNOT_READ_LOG;
	public static String VerifyProjectJob_MESSAGE_RESULT;
	public static String VerifyProjectJob_NAME;
	public static String VerifyProjectJob_TASK;
	public static String VerifyProjectJob_TITLE_ERROR;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
