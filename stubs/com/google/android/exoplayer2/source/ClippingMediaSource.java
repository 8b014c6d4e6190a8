// Stand-in for the forked ExoPlayer: plays a source up to an end time.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public final class ClippingMediaSource extends BaseMediaSource {

    private final MediaSource mediaSource;
    private final long startPositionUs;
    private final long endPositionUs;

    public ClippingMediaSource(MediaSource mediaSource, long startPositionUs, long endPositionUs) {
        this.mediaSource = mediaSource;
        this.startPositionUs = startPositionUs;
        this.endPositionUs = endPositionUs;
    }

    @Override
    public void load(MediaLoader loader) throws IOException, InterruptedException {
        // One sample past the end still reaches the callback. ExoPlayer's clipping discards such
        // samples.
        if (endPositionUs != C.TIME_END_OF_SOURCE) {
            loader.setClipEndUs(endPositionUs);
        }
        if (startPositionUs > 0) {
            loader.seekTo(startPositionUs);
        }
        mediaSource.load(loader);
    }
}
