/*
 * Holds localized message strings for the submission code, filled at class load time by Eclipse's
 * NLS loader from the messages bundle in this package.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.submit;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.submit.messages"; //$NON-NLS-1$
    /**
     * Each public static field receives the bundle entry whose key equals its name, so renaming a
     * field requires renaming its key too.
     */
    public static String DeliverableFromCompilationUnit_ERROR_CANNOT_OPEN;
    public static String DeliverableFromFile_ERROR_CANNOT_OPEN;
    public static String SubmitPackageJob_NAME;
    public static String SubmitPackageJob_TASK_AUTH_PROMPT;
    public static String SubmitPackageJob_TITLE_AUTH_PROMPT;
    public static String SubmitPackageJob_TASK_AUTH_VERIFY;
    public static String SubmitPackageJob_TITLE_FAILED;
    public static String SubmitPackageJob_TITLE_INFO;
    public static String SubmitPackageJob_INFO_COMPLETED;
    public static String SubmitPackageJob_INFO_CANCELED;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
