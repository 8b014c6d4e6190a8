// Stand-in for the forked ExoPlayer: makes the extractors a progressive source tries.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {

    Extractor[] createExtractors();
}
