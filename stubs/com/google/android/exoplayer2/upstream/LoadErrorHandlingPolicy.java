// Stand-in for the forked ExoPlayer: decides whether and when a failed load is retried.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface LoadErrorHandlingPolicy {

    long getBlacklistDurationMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount);

    /** The delay before the next attempt, or C.TIME_UNSET when the error is fatal. */
    long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount);

    int getMinimumLoadableRetryCount(int dataType);
}
