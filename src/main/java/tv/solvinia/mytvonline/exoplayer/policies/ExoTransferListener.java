/*
 * Estimates network throughput in kbps from ExoPlayer transfer callbacks, and falls back to the
 * shared DefaultBandwidthMeter when no measurement is running. onTransferStart stamps the start
 * time, onBytesTransferred adds network bytes to a running total, and onTransferEnd sets both
 * fields back to the unknown marker. getBitrateEstimate reads those two fields, so its answer
 * depends on where in that cycle it is called.
 */
package tv.solvinia.mytvonline.exoplayer.policies;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;

import tv.solvinia.mytvonline.common.util.Clog;

@Deprecated
public class ExoTransferListener implements TransferListener {

    private static final String TAG = "ExoTransferListener";
    /**
     * -1 marks both fields as unset, and getBitrateEstimate treats either field holding it as
     * having no measurement.
     */
    private static final long BITRATE_UNKNOWN_VALUE = -1L;
    private static final long RESET_ALL_PER_SEC = 1000L;

    private long mBytesTransferred = BITRATE_UNKNOWN_VALUE;
    private long mTransferStartTimeMs = BITRATE_UNKNOWN_VALUE;

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        Clog.d(TAG, "** onTransferInitializing **");
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        mTransferStartTimeMs = System.currentTimeMillis();
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (!isNetwork)
            return;

        // reset if media over a 1000 seconds
        if ((System.currentTimeMillis() - mTransferStartTimeMs) / 1000 > RESET_ALL_PER_SEC) {
            Clog.r(TAG, "clear bitrate");

            // Bytes that arrive with no start time recorded also land here, because now minus -1
            // is far over 1000 seconds, so a fresh window begins.
            mTransferStartTimeMs = System.currentTimeMillis();
            mBytesTransferred = BITRATE_UNKNOWN_VALUE;
        }
        mBytesTransferred += bytesTransferred;
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        Log.d(TAG, "** onTransferEnd **");

        mTransferStartTimeMs = BITRATE_UNKNOWN_VALUE;
        mBytesTransferred = BITRATE_UNKNOWN_VALUE;
    }

    public long getBitrateEstimate(Context context) {
        long bitrate;
        if (mBytesTransferred == BITRATE_UNKNOWN_VALUE || mTransferStartTimeMs == BITRATE_UNKNOWN_VALUE) {
            Clog.r(TAG, "bitrate estimate but player not ready yet");
            // DefaultBandwidthMeter reports bits per second, and dividing by 1024 gives kbps, e.g.
            // 4,096,000 becomes 4000.
            bitrate = DefaultBandwidthMeter.getSingletonInstance(context).getBitrateEstimate();
            bitrate /= 1024;

        } else {
            // bitrate unit = kbps
            bitrate = mBytesTransferred * 8 / 1024;
            // Counted in whole seconds: 2,000,000 bytes after 4.5 s gives 15625 kilobits, then
            // 15625 / 4 = 3906 kbps. Under one second the elapsed time is 0 and the total is
            // returned undivided.
            long elapsedTime = (System.currentTimeMillis() - mTransferStartTimeMs) / 1000;
            if (elapsedTime != 0)
                bitrate /= elapsedTime;
        }
        return bitrate;
    }
}
