// Stand-in for the forked ExoPlayer: estimates the network bitrate from transfers.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

public interface BandwidthMeter {

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate);
    }

    long getBitrateEstimate();

    TransferListener getTransferListener();

    void addEventListener(Handler eventHandler, EventListener eventListener);

    void removeEventListener(EventListener eventListener);
}
