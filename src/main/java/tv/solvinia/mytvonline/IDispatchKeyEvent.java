/*
 * Declares one callback that receives a KeyEvent and returns a boolean.
 */
package tv.solvinia.mytvonline;

import android.view.KeyEvent;

public interface IDispatchKeyEvent {
    boolean dispatchKeyEvent(KeyEvent event);
}
