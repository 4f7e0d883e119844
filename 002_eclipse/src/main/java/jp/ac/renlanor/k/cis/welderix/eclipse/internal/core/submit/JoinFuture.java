/*
 * A one-shot result holder: a producer thread fills it with set, and any number of consumer
 * threads block in get until then. Every method synchronizes on the instance. Set and cancel each
 * leave INITIALIZED at most once and wake all waiters with notifyAll. Cancel also interrupts the
 * threads recorded in the await set, which get adds itself to before waiting and removes itself
 * from in a finally block, and waiters then see InterruptedException instead of a value.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.submit;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class JoinFuture<T> implements Future<T> {

    private static enum State {
        INITIALIZED, CANCELED, DONE,
    }
    private State state = State.INITIALIZED;
    private T resultValue;
    private Set<Thread> await = new HashSet<Thread>();

    public static <T> JoinFuture<T> newInstance() {
        return new JoinFuture<T>();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (state == State.INITIALIZED) {
            state = State.CANCELED;
            if (await != null) {
                for (Thread t : await) {
                    t.interrupt();
                }
            }
            notifyAll();
            return true;
        }
        return false;
    }

    @Override
    public synchronized T get() throws InterruptedException {
        await.add(Thread.currentThread());
        try {
            while (state == State.INITIALIZED) {
                this.wait();
            }
        } finally {
            await.remove(Thread.currentThread());
        }
        if (state == State.CANCELED) {
            throw new InterruptedException();
        }
        return resultValue;
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (unit == null) {
            throw new IllegalArgumentException("unit is null");
        }
        // A zero timeout does not return at once; it waits without limit by delegating to the
        // untimed get.
        if (timeout == 0) {
            return get();
        }
        await.add(Thread.currentThread());
        try {
            // The remaining wait is recomputed after every wakeup. For example, a 5 second timeout
            // woken after 2 seconds waits about 3 more, and a remainder of zero or less raises
            // TimeoutException.
            long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
            while (state == State.INITIALIZED) {
                long delta = deadline - System.currentTimeMillis();
                if (delta <= 0) {
                    throw new TimeoutException();
                }
                this.wait(delta);
            }
        } finally {
            await.remove(Thread.currentThread());
        }
        if (state == State.CANCELED) {
            throw new InterruptedException();
        }
        return resultValue;
    }

    /**
     * Only the first set or cancel takes effect, and a later set leaves state and value unchanged,
     * though it still notifies waiters.
     */
    public synchronized void set(T value) {
        if (state == State.INITIALIZED) {
            state = State.DONE;
            resultValue = value;
        }
        notifyAll();
    }

    @Override
    public synchronized boolean isCancelled() {
        if (state == State.CANCELED) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean isDone() {
        if (state != State.INITIALIZED) {
            return true;
        }
        return false;
    }

}
