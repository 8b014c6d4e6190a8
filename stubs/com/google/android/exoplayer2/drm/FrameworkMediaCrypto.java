// Stand-in for the forked ExoPlayer: the platform's media crypto type.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {

    private FrameworkMediaCrypto() {}
}
