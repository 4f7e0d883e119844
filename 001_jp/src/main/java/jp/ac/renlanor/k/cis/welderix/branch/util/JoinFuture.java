/*
 * A Future whose result is given from outside through set, with no task behind it. It moves once
 * from INITIALIZED to either DONE or CANCELED, and all access is synchronized on the instance.
 * Threads blocked in get are kept in await so that cancel can interrupt them. A cancelled future
 * makes get throw InterruptedException.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class JoinFuture<T> implements Future<T> {

    public static <T> JoinFuture<T> newInstance() {
        return new JoinFuture<T>();
    }

    private enum State {
        INITIALIZED, CANCELED, DONE
    };

    private T resultValue;

    private State state = State.INITIALIZED;

    private final Set<Thread> await = new HashSet<Thread>();

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (state == State.INITIALIZED) {
            this.state = State.CANCELED;
            if (this.await != null) {
                for (Thread t : this.await) {
                    t.interrupt();
                }
            }
            this.notifyAll();
            return true;
        }
        return false;
    }

    @Override
    public synchronized T get() throws InterruptedException {
        // The caller is recorded before waiting and removed in finally, so it leaves the set
        // whether it returns, times out or is interrupted.
        this.await.add(Thread.currentThread());
        try {
            while (this.state == State.INITIALIZED) {
                this.wait();
            }
        } finally {
            this.await.remove(Thread.currentThread());
        }
        if (this.state == State.CANCELED) {
            throw new InterruptedException();
        }
        return this.resultValue;
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (unit == null) {
            throw new IllegalArgumentException("unit is null");
        }
        // A timeout of zero means waiting without limit.
        if (timeout == 0) {
            return this.get();
        }
        this.await.add(Thread.currentThread());
        try {
            // The deadline is fixed once, and the remaining time is recomputed on every wake-up,
            // so spurious wake-ups do not extend the total wait.
            long millis = System.currentTimeMillis() + unit.toMillis(timeout);
            while (this.state == State.INITIALIZED) {
                long delta = millis - System.currentTimeMillis();
                if (delta <= 0) {
                    throw new TimeoutException();
                }
                this.wait(delta);
            }
        } finally {
            this.await.remove(Thread.currentThread());
        }
        if (this.state == State.CANCELED) {
            throw new InterruptedException();
        }
        return this.resultValue;
    }

    /**
     * Only the first set or cancel takes effect, and later values are ignored. notifyAll runs
     * either way.
     */
    public synchronized void set(T value) {
        if (this.state == State.INITIALIZED) {
            this.state = State.DONE;
            this.resultValue = value;
        }
        this.notifyAll();
    }

    @Override
    public synchronized boolean isCancelled() {
        return this.state == State.CANCELED;
    }

    @Override
    public synchronized boolean isDone() {
        return this.state != State.INITIALIZED;
    }
}
