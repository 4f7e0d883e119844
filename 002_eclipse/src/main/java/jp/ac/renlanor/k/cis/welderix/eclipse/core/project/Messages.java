/*
 * Holds the localized strings used by the classpath container and nature code; the static block
 * has NLS fill each public static String field from the properties bundle named by BUNDLE_NAME,
 * matching each field name to a key.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.core.project;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "jp.ac.renlanor.k.cis.welderix.eclipse.core.project.messages"; //$NON-NLS-1$
	public static String WeldeRixClasspathContainer_DISPLAY_NAME;
	public static String WeldeRixClasspathContainer_ERROR_CANNOT_LOAD;
	public static String WeldeRixClasspathContainer_TASK_ADD_ENTRY;
	public static String WeldeRixClasspathContainer_TASK_REMOVE_ENTRY;
	public static String WeldeRixNature_TASK_ADD_NATURE;
	public static String WeldeRixNature_TASK_REMOVE_NATURE;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
