// Stand-in for the forked ExoPlayer: a media source that delivers its loading events to listeners.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class BaseMediaSource implements MediaSource {

    private final CopyOnWriteArrayList<Pair<Handler, MediaSourceEventListener>> listeners =
            new CopyOnWriteArrayList<>();
    private final MediaPeriodId periodId = new MediaPeriodId(new Object());

    @Override
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        listeners.add(Pair.create(handler, eventListener));
    }

    @Override
    public final void removeEventListener(MediaSourceEventListener eventListener) {
        for (Pair<Handler, MediaSourceEventListener> pair : listeners) {
            if (pair.second == eventListener) {
                listeners.remove(pair);
            }
        }
    }

    final void dispatchLoadStarted(Uri uri, long startMs) {
        MediaSourceEventListener.LoadEventInfo info = info(uri, startMs);
        // The window index is always 0 and the period id is one fixed object per source. ExoPlayer
        // passes the window and period being loaded.
        dispatch(l -> l.onLoadStarted(0, periodId, info, mediaLoadData()));
    }

    final void dispatchLoadError(Uri uri, long startMs, IOException error, boolean wasCanceled) {
        MediaSourceEventListener.LoadEventInfo info = info(uri, startMs);
        dispatch(l -> l.onLoadError(0, periodId, info, mediaLoadData(), error, wasCanceled));
    }

    final void dispatchMediaPeriodReleased() {
        dispatch(l -> l.onMediaPeriodReleased(0, periodId));
    }

    private void dispatch(Consumer<MediaSourceEventListener> event) {
        for (Pair<Handler, MediaSourceEventListener> pair : listeners) {
            pair.first.post(() -> event.accept(pair.second));
        }
    }

    private static MediaSourceEventListener.LoadEventInfo info(Uri uri, long startMs) {
        long now = SystemClock.elapsedRealtime();
        // Bytes loaded is always 0 here, unlike ExoPlayer, which reports the bytes the load read.
        return new MediaSourceEventListener.LoadEventInfo(new DataSpec(uri), uri, now, now - startMs, 0);
    }

    private static MediaSourceEventListener.MediaLoadData mediaLoadData() {
        return new MediaSourceEventListener.MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN);
    }
}
