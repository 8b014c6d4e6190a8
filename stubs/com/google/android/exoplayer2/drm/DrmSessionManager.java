// Stand-in for the forked ExoPlayer: the DRM session manager type renderers are given (never set here).
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
