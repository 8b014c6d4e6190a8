/*
 * Lays media items end to end on a timeline counted in seconds. It starts playback at an absolute
 * second by finding the item that contains it, queuing progressive TS sources from that item
 * onward, and seeking inside the first one. A player listener moves currentIndex forward on each
 * automatic period transition, so the absolute position is the current item's start offset plus
 * the player's position. The constructor starts a handler thread whose looper receives the media
 * source event callbacks.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;

import tv.solvinia.mytvonline.exolib.extractor.SolviniaTsExtractor;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class ConcatMediaSourceManager {

    public static final Logger logger = new Logger("SolviniaExo", "ConcatMedia", true, 3);

    public static class MediaItem {
        public final Uri uri;
        /**
         * Both values are whole seconds, and startOffset is where the item begins on the combined
         * timeline.
         */
        public final int startOffset;
        public final int duration;

        public MediaItem(Uri uri, int startOffset, int duration) {
            this.uri = uri;
            this.startOffset = startOffset;
            this.duration = duration;
        }
    }

    public static class Builder {
        public final Context context;
        public ArrayList<MediaItem> items = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each item starts where the previous one ends: durations 10, 20 and 15 give start offsets
         * 0, 10 and 30.
         */
        public void add(Uri uri, int duration) {
            if (items.isEmpty()) {
                items.add(new MediaItem(uri, 0, duration));
            } else {
                MediaItem last = items.get(items.size() - 1);
                items.add(new MediaItem(uri, last.startOffset + last.duration, duration));
            }
        }

        public ConcatMediaSourceManager build() {
            MediaItem[] mediaItems = new MediaItem[items.size()];
            return new ConcatMediaSourceManager(context, items.toArray(mediaItems));
        }
    }

    public class ProgressiveMediaSourceEventListener
            implements MediaSourceEventListener {

        public ProgressiveMediaSourceEventListener(int index) {

        }
    }

    public class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Reason 0: playback moved on to the next item on its own.
            if (reason == Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) {
                logger.i( "next!!!");
                // Only automatic transitions advance the index; a seek from one item to another is
                // not tracked here.
                currentIndex++;
            }
        }
    }

    public class ConcatHandler extends Handler {
        public ConcatHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    public final MediaItem[] items;
    public final Context context;
    public int currentIndex;

    public final HandlerThread handlerThread;
    public final ConcatHandler handler;

    public Player.EventListener listener;

    public ConcatMediaSourceManager(Context context, MediaItem[] items) {
        this.context = context;
        this.items = items;

        handlerThread = new HandlerThread("ConcatMediaHandler");
        handlerThread.start();

        handler = new ConcatHandler(handlerThread.getLooper());
        listener = new PlayerEventListener();
    }

    public int createSourceAndPrepare(int secPosition, SimpleExoPlayer player) {
        int startIndex = Integer.MAX_VALUE;
        // Looks for the item whose half-open range [startOffset, startOffset + duration) holds the
        // position; with the offsets above, second 25 falls in item 1, which covers 10 to 30.
        for (int ii = 0; ii < items.length; ii++) {
            if ((items[ii].startOffset <= secPosition)
            && ((items[ii].startOffset + items[ii].duration) > secPosition)) {
                startIndex = ii;
                break;
            }
        }

        // If nothing matches, the sentinel is left and this throws; that happens for a negative
        // position, a position at or past the total length, or an empty list.
        if (startIndex == Integer.MAX_VALUE) throw new IndexOutOfBoundsException();

        int startOffsetSec = secPosition - items[startIndex].startOffset;
        // Position 25 in item 1 gives 15 s, so the seek targets 15000 ms in the first window of
        // the new playlist; preparing with resetPosition false keeps that seek.
        player.seekTo(startOffsetSec * 1000L);

        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();

        // Only the starting item and the items after it are queued, so the player's window 0 is
        // items[startIndex], and currentIndex records that mapping.
        for (int ii = startIndex; ii < items.length; ii++) {
            BaseMediaSource mediaSource = new ProgressiveMediaSource
                    .Factory(new DefaultDataSourceFactory(context, "Exo"), new SolviniaTsExtractor.Factory())
                    .createMediaSource(items[ii].uri);
            // Events from each source are delivered on the handler thread's looper.
            mediaSource.addEventListener(handler, new ProgressiveMediaSourceEventListener(ii));
            concatenatingMediaSource.addMediaSource(mediaSource);
        }

        player.prepare(concatenatingMediaSource, false, false);
        player.addListener(listener);

        currentIndex = startIndex;

        return startIndex;
    }

    public int getStartOffset(int index) {
        if (index >= items.length) {
            // Integer.MIN_VALUE marks an index past the end of the list.
            return Integer.MIN_VALUE;
        }

        return items[index].startOffset;
    }

    public int getTotalDuration(int startIndex) {
        if (startIndex >= items.length) {
            return Integer.MIN_VALUE;
        }

        int totalDurationSec = 0;
        // Adds up the durations from startIndex on: starting at index 1 with durations 10, 20 and
        // 15 gives 35.
        for (int ii = startIndex; ii < items.length; ii++) {
            totalDurationSec += items[ii].duration;
        }

        return totalDurationSec;
    }

    public int getCurrentPositionSec(SimpleExoPlayer player) {
        // Adds the player's position within the current item, in whole seconds, to that item's
        // start offset: item 1 at 15500 ms gives 10 + 15 = 25, with the fraction dropped.
        return getStartOffset(currentIndex) + (int) (player.getCurrentPosition() / 1000L);
    }
}
