/*
 * Runs the showVersion command with nothing selected, reads the label text of the dialog it opens,
 * closes that dialog with OK and only then checks the text for the version line.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers;

import static org.junit.Assert.assertTrue;

import jp.ac.renlanor.k.cis.welderix.eclipse.tests.Ui;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class ShowVersionHandlerTest {

    @Test
    public void showsTheBundleVersion() {
        Ui.command("showVersion", null);
        Shell dialog = Ui.shell(Messages.ShowVersionHandler_TITLE_DIALOG);
        String message = Ui.message(dialog);
        Ui.press(dialog, Ui.OK);
        assertTrue(message, message.contains("WeldeRix バージョン 1.0.0"));
    }
}
