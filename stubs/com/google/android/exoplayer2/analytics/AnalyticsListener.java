// Stand-in for the forked ExoPlayer: the player's analytics events (all optional).
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public interface AnalyticsListener {

    /** When an event happened and where playback was. */
    final class EventTime {

        public final long realtimeMs;
        public final Timeline timeline;
        public final int windowIndex;
        public final long currentPlaybackPositionMs;
        public final long totalBufferedDurationMs;

        /**
         * This stub's EventTime takes five values, while ExoPlayer's also carries a mediaPeriodId
         * and an eventPlaybackPositionMs.
         */
        public EventTime(long realtimeMs, Timeline timeline, int windowIndex,
                long currentPlaybackPositionMs, long totalBufferedDurationMs) {
            this.realtimeMs = realtimeMs;
            this.timeline = timeline;
            this.windowIndex = windowIndex;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
            this.totalBufferedDurationMs = totalBufferedDurationMs;
        }
    }

    default void onVideoSizeChanged(EventTime eventTime, int width, int height,
            int unappliedRotationDegrees, float pixelWidthHeightRatio) {}

    default void onDecoderDisabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {}

    default void onMediaPeriodReleased(EventTime eventTime) {}
}
