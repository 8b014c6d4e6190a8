/*
 * A process-wide object whose volatile fields hold the bitrate and URI last reported by any
 * enabled meter. createBandwidthMeter makes BaseBandwidthMeter objects, each a TransferListener
 * that counts the network bytes of its current transfer. When the sample window elapses or the
 * transfer ends, a meter computes bits per second, stores it as its own estimate and posts it to
 * its listeners. It writes the shared fields only while enabled. A disabled meter keeps measuring
 * but leaves the shared values alone, and backupTransfer exposes the transfer in flight.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.mytvonline.exolib.util.SolviniaDatabase;

/**
 * Hands out one bandwidth meter per player. Each meter measures the network transfer its player
 * runs; the enabled meters report their samples as the current bitrate and their transfer's URI as
 * the one being loaded.
 */
public class SolviniaBandwidthMeter {
    /**
     * Created lazily under the class lock with the application context, so the instance does not
     * hold on to an activity.
     */
    public static SolviniaBandwidthMeter singletonInstance;

    public final Context context;
    public SolviniaDatabase.Directory database;
    /**
     * Meters write these under their own locks, not a shared one; volatile makes each latest write
     * visible to readers on other threads.
     */
    public volatile long currentBitrate;
    public volatile Uri currentUri;

    public SolviniaBandwidthMeter(Context context) {
        this.context = context;
    }

    public synchronized static SolviniaBandwidthMeter getSingletonInstance(Context context) {
        if (singletonInstance == null) {
            singletonInstance = new SolviniaBandwidthMeter(context.getApplicationContext());
        }
        return singletonInstance;
    }

    public void setDatabse(SolviniaDatabase.Directory database) {
        this.database = database;
    }

    /**
     * The meter takes a bitrate sample once at least sampleSeconds of transfer have passed.
     */
    public BaseBandwidthMeter createBandwidthMeter(int sampleSeconds) {
        return new BaseBandwidthMeter(sampleSeconds);
    }

    /**
     * Bits per second of the latest sample of an enabled meter.
     */
    public long getCurrentBitrate() {
        return currentBitrate;
    }

    /**
     * The source and spec of the transfer a meter is counting.
     */
    public static class DataSourcePair {
        public final DataSource source;
        public final DataSpec dataSpec;

        public DataSourcePair(DataSource source, DataSpec dataSpec) {
            this.source = source;
            this.dataSpec = dataSpec;
        }
    }

    public class BaseBandwidthMeter implements BandwidthMeter, TransferListener, LoadControlHelper {
        public final long sampleMs;
        public final CopyOnWriteArrayList<ListenerHolder> eventListeners = new CopyOnWriteArrayList<>();
        public boolean enabled = true;
        public DataSource source;
        public DataSpec dataSpec;
        public long sampleStartMs;
        public long sampleBytes;
        public long bitrateEstimate;

        public BaseBandwidthMeter(int sampleSeconds) {
            // Example: 2 seconds gives a 2000 ms window.
            sampleMs = sampleSeconds * 1000L;
        }

        public synchronized void enable() {
            enabled = true;
        }

        public synchronized void disable() {
            enabled = false;
        }

        /**
         * The transfer currently counted, so another meter can take it over.
         */
        public synchronized DataSourcePair backupTransfer() {
            // Both fields are null outside a network transfer, since onTransferEnd clears them.
            return new DataSourcePair(source, dataSpec);
        }

        /**
         * The URI of the latest transfer started on an enabled meter.
         */
        @Override
        public Uri getUri() {
            // Read from the shared field, so the URI may come from another meter.
            return currentUri;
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
            eventListeners.add(new ListenerHolder(eventHandler, eventListener));
        }

        @Override
        public void removeEventListener(EventListener eventListener) {
            // Removes every holder for this listener; CopyOnWriteArrayList allows removal while
            // iterating.
            for (ListenerHolder holder : eventListeners) {
                if (holder.listener == eventListener) {
                    eventListeners.remove(holder);
                }
            }
        }

        @Override
        public synchronized void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            // Only network transfers are counted.
            if (!isNetwork) {
                return;
            }
            this.source = source;
            this.dataSpec = dataSpec;
            if (enabled && dataSpec != null) {
                currentUri = dataSpec.uri;
            }
            // Each new transfer restarts the window and the byte count, dropping any bytes not yet
            // sampled.
            sampleStartMs = SystemClock.elapsedRealtime();
            sampleBytes = 0;
        }

        @Override
        public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
            if (!isNetwork) {
                return;
            }
            sampleBytes += bytesTransferred;
            long elapsedMs = SystemClock.elapsedRealtime() - sampleStartMs;
            // The elapsedMs > 0 check keeps sample from dividing by zero when sampleMs is zero.
            if (elapsedMs >= sampleMs && elapsedMs > 0) {
                sample(elapsedMs);
            }
        }

        @Override
        public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (!isNetwork) {
                return;
            }
            long elapsedMs = SystemClock.elapsedRealtime() - sampleStartMs;
            // Takes a final partial sample for what is left of the transfer, if any time and bytes
            // have passed.
            if (elapsedMs > 0 && sampleBytes > 0) {
                sample(elapsedMs);
            }
            this.source = null;
            this.dataSpec = null;
        }

        public final void sample(long elapsedMs) {
            final long bytes = sampleBytes;
            // Bytes times 8 bits times 1000 ms per second, over the elapsed ms: 250,000 bytes in
            // 2000 ms give 1,000,000 bits per second.
            final long bitrate = bytes * 8000 / elapsedMs;
            bitrateEstimate = bitrate;
            if (enabled) {
                currentBitrate = bitrate;
            }
            for (ListenerHolder holder : eventListeners) {
                // Posted to each listener's handler, so listeners run on the handler's thread and
                // outside this meter's lock.
                holder.handler.post(() -> holder.listener.onBandwidthSample((int) elapsedMs, bytes, bitrate));
            }
            // Moves the window start on by the sampled span, so the next window begins where this
            // one ended.
            sampleStartMs += elapsedMs;
            sampleBytes = 0;
        }
    }

    public static class ListenerHolder {
        public final Handler handler;
        public final BandwidthMeter.EventListener listener;

        public ListenerHolder(Handler handler, BandwidthMeter.EventListener listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }
}
