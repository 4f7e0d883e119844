/*
 * Lets a caller hold a group of pending futures and cancel them all at once. Every method locks
 * the instance. Once dispose has run, register refuses new futures with IllegalStateException,
 * while unregister still works.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

public class BlockingManager {

    private boolean alive = true;

    private final Set<Future<?>> blocking = new HashSet<Future<?>>();

    public BlockingManager() {
        return;
    }

    public synchronized void register(Future<?> future) {
        if (future == null) {
            throw new IllegalArgumentException("future is null");
        }
        if (alive == false) {
            throw new IllegalStateException();
        }
        blocking.add(future);
    }

    public synchronized void unregister(Future<?> future) {
        if (future == null) {
            throw new IllegalArgumentException("future is null");
        }
        blocking.remove(future);
    }

    /**
     * Does its work only on the first call; later calls return at once. Each registered future is
     * cancelled with interruption, and then the set is emptied.
     */
    public synchronized void dispose() {
        if (alive == false) {
            return;
        }
        alive = false;
        for (Future<?> f : blocking) {
            f.cancel(true);
        }
        blocking.clear();
    }
}
