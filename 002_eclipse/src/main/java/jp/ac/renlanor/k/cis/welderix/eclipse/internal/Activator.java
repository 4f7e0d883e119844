/*
 * Acts as the plug-in's lifecycle object. start records the running instance for getDefault and
 * enables debugging from a platform debug option, and stop clears that instance. getDialogSettings
 * gives other code a named settings section and creates it on first request.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

    public static final String ID = "welderix-eclipse";

    public static final String EXTENSION_PREFIX = "jp.ac.renlanor.k.cis.welderix.eclipse";

    private static Activator plugin;

    public Activator() {
    }

    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start succeeds; getDefault returns null before start.
        plugin = this;

        // Debugging is enabled only when the "welderix-eclipse/debug" option is exactly "true".
        if (getDotOption("/debug")) {
        	setDebugging(true);
        }
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        // Cleared before super.stop, so getDefault returns null during and after shutdown.
        plugin = null;
        super.stop(context);
    }

    /**
     * Looks up ID plus suffix; an unset option comes back null and counts as false.
     */
    private static boolean getDotOption(final String suffix) {
        final String option = Platform.getDebugOption(ID + suffix);

        return "true".equals(option);
    }

    /**
     * Needs a started plug-in, because getDefault is null otherwise. An existing section of that
     * name is reused; otherwise a new one is added to the plug-in's settings.
     */
    public static IDialogSettings getDialogSettings(final String name) {
        final IDialogSettings root = Activator.getDefault().getDialogSettings();
        final IDialogSettings section = root.getSection(name);
        if (section != null) {
			return section;
		}
        return root.addNewSection(name);
    }

    public static Activator getDefault() {
        return plugin;
    }

}
