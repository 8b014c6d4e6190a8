// Stand-in for the forked ExoPlayer: receives timed metadata (not produced here).
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
}
