/*
 * Checks that a DelayedExecutor built without a looper stops the handler thread behind it once
 * release is called, by joining that thread and asserting it has died.
 */
package tv.solvinia.mytvonline.exolib.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelayedExecutorTest {

    /** An executor made without a looper ends the handler thread it started when released. */
    @Test
    public void releaseEndsItsOwnHandlerThread() throws Exception {
        DelayedExecutor<Object> executor = new DelayedExecutor<Object>() {
            @Override
            public boolean execute(Object params) {
                return false;
            }
        };
        // The thread is taken from the handler's looper before release, while the handler is still
        // in place.
        Thread thread = executor.handler.getLooper().getThread();
        executor.release();
        // join waits at most 5000 ms, so a thread that keeps running fails the assertion instead
        // of hanging the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
