// Stand-in for the forked ExoPlayer: out-parameter of Extractor.read for RESULT_SEEK.
package com.google.android.exoplayer2.extractor;

public final class PositionHolder {

    public long position;
}
