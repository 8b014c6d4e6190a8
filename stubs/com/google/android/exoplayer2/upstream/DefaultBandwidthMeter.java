// Stand-in for the forked ExoPlayer: a bitrate estimate from the bytes and time of network transfers.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;

    private static DefaultBandwidthMeter singletonInstance;

    private final CopyOnWriteArrayList<android.util.Pair<Handler, EventListener>> listeners =
            new CopyOnWriteArrayList<>();
    private long bitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;
    private int streamCount;
    private long sampleStartMs;
    private long sampleBytes;

    public static synchronized DefaultBandwidthMeter getSingletonInstance(Context context) {
        if (singletonInstance == null) {
            // The context is ignored here, while ExoPlayer's singleton uses it to choose its
            // initial estimate.
            singletonInstance = new DefaultBandwidthMeter();
        }
        return singletonInstance;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public TransferListener getTransferListener() {
        return this;
    }

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        listeners.add(android.util.Pair.create(eventHandler, eventListener));
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        for (android.util.Pair<Handler, EventListener> pair : listeners) {
            if (pair.second == eventListener) listeners.remove(pair);
        }
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (isNetwork && streamCount++ == 0) {
            sampleStartMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {
        if (isNetwork) sampleBytes += bytes;
    }

    /** Each finished sample sets the estimate to its own bitrate. */
    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // A sample closes only when the last open network transfer ends, and an unmatched end is
        // ignored; ExoPlayer samples at each network transfer end and asserts that one was open.
        if (!isNetwork || streamCount == 0 || --streamCount > 0) {
            return;
        }
        int elapsedMs = (int) (SystemClock.elapsedRealtime() - sampleStartMs);
        long bytes = sampleBytes;
        if (elapsedMs > 0) {
            bitrateEstimate = bytes * 8000 / elapsedMs;
        }
        sampleBytes = 0;
        long estimate = bitrateEstimate;
        for (android.util.Pair<Handler, EventListener> pair : listeners) {
            pair.first.post(() -> pair.second.onBandwidthSample(elapsedMs, bytes, estimate));
        }
    }
}
