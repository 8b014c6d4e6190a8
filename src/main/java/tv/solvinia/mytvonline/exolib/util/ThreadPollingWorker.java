/*
 * Runs one task at a time on its own maximum-priority thread: it calls a predicate on an input,
 * sleeping between failed tries, and runs a callback only if no try passed. setTask sets state to
 * 1 and wakes the thread, which sets it to 2 on pickup and back to 0 when done. waitReady blocks
 * until pickup, waitResult until completion, and reset interrupts the thread to cut a wait or
 * sleep short.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadPollingWorker<T> implements ThreadWorker<T>{
    public final ReentrantLock mainLock = new ReentrantLock();
    public final ReentrantLock readyLock = new ReentrantLock();
    public final Condition readySignal = readyLock.newCondition();
    public final Condition taskSignal = mainLock.newCondition();
    public final Condition doneSignal = mainLock.newCondition();
    public final int retryCount;
    public final String logTag = "SolviniaExo";

    public Thread workerThread;
    public Predicate<T> predicate;
    public T input;
    public Runnable callback;

    /**
     * Shared task state: 0 is idle or finished, 1 is submitted but not started, 2 is running. The
     * move to 2 is made under readyLock so that waitReady callers are woken.
     */
    public volatile int state;

    public ThreadPollingWorker() {
        this(1);
    }

    public ThreadPollingWorker(int retryCount) {
        this(retryCount, 20);
    }

    public ThreadPollingWorker(int retryCount, final int sleepMillis) {
        this.retryCount = retryCount;
        workerThread = new Thread("ThWorker") {
            @Override
            public void run() {
                setPriority(Thread.MAX_PRIORITY);
                while(true)
                {
                    mainLock.lock();
                    // The retry budget is reloaded for every task. With retryCount 3 and a
                    // predicate that always fails, the predicate runs three times with two sleeps
                    // between, retry ends at 0 and the callback runs. If it passes on the second
                    // try, retry stays at 2 and the callback is skipped.
                    int retry = ThreadPollingWorker.this.retryCount;
                    try {
                        while (state != 1) {
                            taskSignal.await();
                        }
                        readyLock.lock();
                        state = 2;
                        readySignal.signalAll();
                        readyLock.unlock();
                        // Poll the predicate until it passes or the retries run out
                        while (true) {
                            if (retry > 0) {
                                // A pending interrupt ends polling with retry still positive, so
                                // the callback is not run.
                                if (isInterrupted()) {
                                    Log.w(logTag, "pw already interrupted!");
                                } else if (!predicate.apply(input) && --retry != 0) {
                                    Thread.sleep(sleepMillis);
                                    continue;
                                }
                            }
                            break;
                        }

                        // retry is zero or less only when every attempt failed, or when retryCount
                        // was zero or negative; in that case the predicate is never called.
                        if(callback != null && retry <= 0)
                            callback.run();
                    } catch (InterruptedException e) {
                        Log.w(logTag, "pw interrupted!");
                    }finally {
                        // Runs on every exit, including interruption, so waitResult callers are
                        // released; state returns to 0 only here.
                        onComplete();
                        doneSignal.signalAll();
                        state = 0;
                        mainLock.unlock();
                    }
                }
            }
        };
        workerThread.start();
    }

    public void onComplete() {}

    public final void setTask(Predicate<T> predicate, T input, Runnable callback) {
        mainLock.lock();
        try {
            state = 1;
            this.predicate = predicate;
            this.input = input;
            this.callback = callback;
            taskSignal.signalAll();
        } finally {
            mainLock.unlock();
        }
    }

    public void casting(Predicate<T> predicate, T input) {
        setTask(predicate,input,null);
    }

    public void casting(Predicate<T> predicate, T input, Runnable callback) {
        setTask(predicate,input,callback);
    }

    @Override
    public void waitReady() throws InterruptedException {
        readyLock.lock();
        try {
            while(state == 1) {
                readySignal.await();
            }
        } finally {
            readyLock.unlock();
        }
    }

    // Blocks until the current task has finished
    public void waitResult(){
        mainLock.lock();
        try {
            while (state != 0) {
                doneSignal.awaitUninterruptibly();
            }
        } finally {
            mainLock.unlock();
        }
    }

    @Override
    public T result() {
        waitResult();
        return input;
    }

    @Override
    public T peekResult(){
        return input;
    }

    @Override
    public void reset(){
        workerThread.interrupt();
    }
}
