// Stand-in for the forked ExoPlayer: argument and state checks.
package com.google.android.exoplayer2.util;

import android.text.TextUtils;

/**
 * These checks always run; ExoPlayer's run only while ExoPlayerLibraryInfo.ASSERTIONS_ENABLED is
 * true.
 */
public final class Assertions {

    private Assertions() {}

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) throw new IllegalArgumentException(String.valueOf(errorMessage));
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) throw new IllegalStateException(String.valueOf(errorMessage));
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }

    public static String checkNotEmpty(String string) {
        if (TextUtils.isEmpty(string)) throw new IllegalArgumentException();
        return string;
    }
}
