// Stand-in for the forked ExoPlayer: one decoder of the platform and what it is.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;

public final class MediaCodecInfo {

    public final String name;
    public final String mimeType;
    public final String codecMimeType;
    public final CodecCapabilities capabilities;
    public final boolean passthrough;
    public final boolean vendor;

    private MediaCodecInfo(String name, String mimeType, String codecMimeType,
            CodecCapabilities capabilities, boolean passthrough, boolean vendor) {
        this.name = name;
        this.mimeType = mimeType;
        this.codecMimeType = codecMimeType;
        this.capabilities = capabilities;
        this.passthrough = passthrough;
        this.vendor = vendor;
    }

    /** A decoder that passes encoded audio through to the output. */
    public static MediaCodecInfo newPassthroughInstance(String name) {
        return new MediaCodecInfo(name, null, null, null, true, false);
    }

    public static MediaCodecInfo newInstance(String name, String mimeType, String codecMimeType,
            CodecCapabilities capabilities, boolean vendor) {
        // Unlike ExoPlayer's version, this stub derives no adaptive, tunneling or secure flags
        // from the capabilities.
        return new MediaCodecInfo(name, mimeType, codecMimeType, capabilities, false, vendor);
    }

    @Override
    public String toString() {
        return name;
    }
}
