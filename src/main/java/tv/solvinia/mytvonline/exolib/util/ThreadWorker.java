/*
 * Contract for a background worker whose result can be awaited or peeked.
 */
package tv.solvinia.mytvonline.exolib.util;

public interface ThreadWorker<T> {
    default void waitReady() throws InterruptedException {}
    T result();
    T peekResult();
    default void reset(){}
}
