/*
 * One-shot Future filled by a producer that calls put. A single-count latch blocks get until put
 * stores the result, notifies the optional ready listener and counts down, or until cancel with
 * interrupt releases the waiters.
 */
package tv.solvinia.mytvonline.exolib.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CommonFuture<ResultA> implements Future<ResultA> {
    public final CountDownLatch latch;
    public ResultA result;
    public boolean cancelled;
    public NotifyReady<ResultA> readyListener;
    public CommonFuture() {
        latch = new CountDownLatch(1);
        cancelled = false;
    }

    @Override
    public final boolean cancel(boolean interrupt) {
        // Returns true. Without interrupt, blocked get calls keep waiting; with interrupt they
        // wake and throw InterruptedException, because cancelled is already set.
        cancelled = true;
        if(interrupt) {
            if(latch.getCount() > 0) {
                latch.countDown();
            }
        }
        return cancelled;
    }
    
    @Override
    public final ResultA get() throws InterruptedException {
        // A cancel made before the call surfaces as CancellationException; one made while waiting
        // surfaces after await as InterruptedException.
        if(cancelled) throw new CancellationException();
        latch.await();
        if(cancelled) throw new InterruptedException();
        return result;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final boolean isDone() {
        // Also true after cancel with interrupt, since that counts the latch down too.
        return latch.getCount() == 0;
    }

    public void put(ResultA result) {
        // After a cancel, put does nothing, so the listener is never called.
        if(cancelled == true) return;
        if(latch.getCount() == 0) {
            throw new RuntimeException("CommonFuture must be put only once!!!");
        }
        this.result = result;
        // The listener runs on the putting thread before the latch opens, so it sees the value
        // before any waiting get returns.
        if(readyListener != null) {
            readyListener.onReady(result);
        }
        latch.countDown();
    }

    public final void setNotifyOnReady(NotifyReady<ResultA> listener) {
        this.readyListener = listener;
    }

    @Override
    public final ResultA get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if(cancelled) throw new CancellationException();
        // await returns false when the timeout passes and the latch is still closed.
        if(latch.await(timeout, unit) == false) {
            throw new TimeoutException();
        }
        if(cancelled) throw new InterruptedException();
        return result;
    }

    public interface NotifyReady<ResultA> {
        void onReady(ResultA value);
    }
}
