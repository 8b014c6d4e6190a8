// Stand-in for the forked ExoPlayer: the crypto type of a DRM session manager.
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {
}
