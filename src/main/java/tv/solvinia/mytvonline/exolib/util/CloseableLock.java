/*
 * Lets a Lock be used in try-with-resources: the static lock method acquires it first and returns
 * a wrapper whose close releases it.
 */
package tv.solvinia.mytvonline.exolib.util;

import java.util.concurrent.locks.Lock;

public class CloseableLock implements AutoCloseable {
    
    public static CloseableLock lock(Lock lock) {
        lock.lock();
        return new CloseableLock(lock);
    }
    
    public final Lock lock;

    public CloseableLock(Lock lock) {
        this.lock = lock;
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
