/*
 * Loads java.util.logging settings from a properties resource when an instance is created.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

public class DebugLogConfig {

    private static final String PROPERTIES = "logging-debug.properties";

    public DebugLogConfig() throws IOException {
        // The resource name has no leading slash, so it is looked up relative to this class's
        // package.
        InputStream in = DebugLogConfig.class.getResourceAsStream(PROPERTIES);
        if (in == null) {
            throw new FileNotFoundException(PROPERTIES);
        }
        try {
            LogManager.getLogManager().readConfiguration(in);
        } finally {
            in.close();
        }
    }
}
