// Stand-in for the forked ExoPlayer: base of the subtitle decoders, which turn a sample into a Subtitle.
package com.google.android.exoplayer2.text;

public abstract class SimpleSubtitleDecoder {

    private final String name;

    protected SimpleSubtitleDecoder(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /** Decodes size bytes of data; reset is true after a seek. */
    protected abstract Subtitle decode(byte[] data, int size, boolean reset);
}
