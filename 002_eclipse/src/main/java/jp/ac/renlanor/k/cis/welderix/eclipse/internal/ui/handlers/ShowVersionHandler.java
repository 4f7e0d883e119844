/*
 * Shows an information dialog with the plugin's version, read from the Bundle-Version header of
 * the bundle behind the Activator and placed into the dialog message by MessageFormat.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.handlers;

import java.text.MessageFormat;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * プラグインのバージョン情報を表示します。
 */
public class ShowVersionHandler extends AbstractHandler {

    /**{@inheritDoc}*/
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShellChecked(event);
        MessageDialog.openInformation(
            shell,
            Messages.ShowVersionHandler_TITLE_DIALOG,
            MessageFormat.format(Messages.ShowVersionHandler_MESSAGE_DIALOG, getVersion()));

        return null;
    }

    /**
     * バンドルのバージョンを取得します。
     * @return バージョン
     */
    private Object getVersion() {
        Bundle bundle = Activator.getDefault().getBundle();
        // The header dictionary returns an Object; if the header is missing the value is null, and
        // MessageFormat prints it as the word null.
        return bundle.getHeaders().get(Constants.BUNDLE_VERSION);
    }

}
