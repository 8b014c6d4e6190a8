// Stand-in for Firebase Crashlytics: logs what it is given to logcat, reaches no service.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId: " + id);
    }

    /**
     * Only a String value is taken here; the library also has boolean and numeric overloads.
     */
    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey: " + key + "=" + value);
    }
}
