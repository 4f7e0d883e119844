/*
 * Checks that constructing DebugLogConfig makes a logger inside the library's package loggable at
 * FINEST, while a logger outside it, org.example, stays off at FINE.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class DebugLogConfigTest {

    @Test
    public void logsEverythingOfTheLibraryOnly() throws Exception {
        new DebugLogConfig();
        assertTrue(Logger.getLogger("jp.ac.renlanor.k.cis.welderix.branch.util.CsjlDriver").isLoggable(Level.FINEST));
        assertFalse(Logger.getLogger("org.example").isLoggable(Level.FINE));
    }
}
