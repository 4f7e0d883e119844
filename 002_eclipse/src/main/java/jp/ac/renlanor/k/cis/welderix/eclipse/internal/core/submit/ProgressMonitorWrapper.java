/*
 * Adapts an Eclipse progress monitor to the submission client's TaskMonitor interface. Each
 * wrapper moves through INIT, OPENED and CLOSED once. Open must come first; doing, processed and
 * subTask work only while it is open, and close ends it. Any call out of that order throws
 * IllegalStateException. Cancellation queries and requests pass straight to the wrapped monitor
 * whatever the state.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.submit;

import java.util.concurrent.atomic.AtomicReference;

import jp.ac.renlanor.k.cis.welderix.submit.client.TaskMonitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ProgressMonitorWrapper implements TaskMonitor {

    private static enum State {
        INIT, OPENED, CLOSED,
    }
    /**
     * Compare-and-set keeps a second open or close, including one from another thread, from
     * succeeding after the first.
     */
    private AtomicReference<State> state = new AtomicReference<State>(State.INIT);
    private IProgressMonitor monitor;

    public ProgressMonitorWrapper(IProgressMonitor monitor) {
        if (monitor == null) {
            throw new IllegalArgumentException("monitor is null");
        }
        this.monitor = monitor;
    }

    @Override
    public void open(int totalTicks) {
        if (!state.compareAndSet(State.INIT, State.OPENED)) {
            throw new IllegalStateException(state.toString());
        }
        monitor.beginTask(null, totalTicks);
    }

    @Override
    public void close() {
        if (!state.compareAndSet(State.OPENED, State.CLOSED)) {
            throw new IllegalStateException(state.toString());
        }
        monitor.done();
    }

    @Override
    public void doing(String summary) {
        if (state.get() != State.OPENED) {
            throw new IllegalStateException(state.toString());
        }
        monitor.setTaskName(summary);
    }

    @Override
    public void processed(int ticks) {
        if (state.get() != State.OPENED) {
            throw new IllegalStateException(state.toString());
        }
        monitor.worked(ticks);
    }

    @Override
    public TaskMonitor subTask(int ticks) {
        if (state.get() != State.OPENED) {
            throw new IllegalStateException(state.toString());
        }
        // The child uses up the given number of this monitor's ticks as it advances. It starts in
        // INIT, so the receiver must open it with its own total.
        SubProgressMonitor sub = new SubProgressMonitor(monitor, ticks);
        return new ProgressMonitorWrapper(sub);
    }

    public boolean isCancelRequested() {
        return monitor.isCanceled();
    }

    public void requestCancel() {
        monitor.setCanceled(true);
    }

}
