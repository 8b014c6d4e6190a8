// Stand-in for the forked ExoPlayer: holds the format a renderer reads from its stream.
package com.google.android.exoplayer2;

public final class FormatHolder {

    public Format format;
}
