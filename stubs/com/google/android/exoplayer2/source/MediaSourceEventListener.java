// Stand-in for the forked ExoPlayer: loading events of a media source (all optional).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public interface MediaSourceEventListener {

    final class LoadEventInfo {

        public final DataSpec dataSpec;
        public final Uri uri;
        public final long elapsedRealtimeMs;
        public final long loadDurationMs;
        public final long bytesLoaded;

        public LoadEventInfo(DataSpec dataSpec, Uri uri, long elapsedRealtimeMs, long loadDurationMs,
                long bytesLoaded) {
            this.dataSpec = dataSpec;
            this.uri = uri;
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.loadDurationMs = loadDurationMs;
            this.bytesLoaded = bytesLoaded;
        }
    }

    /**
     * Only the data and track types are kept. ExoPlayer's version also carries the track format,
     * selection reason and data, and media start and end times.
     */
    final class MediaLoadData {

        public final int dataType;
        public final int trackType;

        public MediaLoadData(int dataType, int trackType) {
            this.dataType = dataType;
            this.trackType = trackType;
        }
    }

    default void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    default void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
            boolean wasCanceled) {}

    default void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {}
}
