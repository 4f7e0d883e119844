/*
 * Static helpers that wrap messages in Status objects tagged with the plugin ID and pass them to
 * the plugin's log. While the Activator has no default instance, every call returns without
 * logging. debug also drops the message unless the plugin runs in debug mode, and only then does
 * it format it.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal;

import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * プラグインのログに書き出すクラスです。
 */
public class LogUtil {

    private LogUtil() {
    }

    /**
     * プラグインがデバッグ中の場合のみ、メッセージをログに書き出します。
     * @param pattern {@link MessageFormat} のパターン
     * @param arguments 引数
     */
    public static void debug(final String pattern, final Object... arguments) {
        final Activator plugin = Activator.getDefault();
        // This check comes before formatting, so no MessageFormat work is done when debugging is
        // off. When it is on, "configuring the nature of {0}" with "p" logs "configuring the
        // nature of p" at INFO.
        if (plugin == null || !plugin.isDebugging()) {
            return;
        }
        log(IStatus.INFO, MessageFormat.format(pattern, arguments));
    }

    public static void log(final int severity, final String message) {
        log(new Status(severity, Activator.ID, message));
    }

    public static void log(final int severity, final String message, final Throwable throwable) {
        log(new Status(severity, Activator.ID, message, throwable));
    }

    public static void log(final CoreException exception) {
        // The exception's own status is logged unchanged, keeping its severity, plugin ID and any
        // child statuses.
        log(exception.getStatus());
    }

    private static void log(final IStatus status) {
        final Activator plugin = Activator.getDefault();
        // There is no default instance before the plugin starts or after it stops, and messages
        // are dropped then.
        if (plugin != null) {
            plugin.getLog().log(status);
        }
    }
}
