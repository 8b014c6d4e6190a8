/*
 * Tracks whether the app is in the foreground with a lifecycle observer on the companion object.
 * An ON_START event sets the shared isForeground flag to true, and ON_STOP sets it back to false.
 */
package tv.solvinia.mytvonline.common.util

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class AppLifeObserver {
    companion object : LifecycleObserver {
        val TAG = "AppLifeObserver"
        /**
         * Stays false until the first ON_START event reaches this observer.
         */
        var isForeground = false


        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private fun onAppBackground() {
            Log.d(TAG, "onBackground")
            isForeground = false
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private fun onAppForeground() {
            Log.d(TAG, "onForeground")
            isForeground = true
        }
    }
}
