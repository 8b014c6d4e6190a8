// Stand-in for the forked ExoPlayer: plays sources together; side-loaded samples are announced, the first source is loaded.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class MergingMediaSource extends BaseMediaSource {

    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public void load(MediaLoader loader) throws IOException, InterruptedException {
        for (int i = 1; i < mediaSources.length; i++) {
            if (mediaSources[i] instanceof SingleSampleMediaSource) {
                loader.addDeclaredTrack(((SingleSampleMediaSource) mediaSources[i]).format);
            }
        }
        mediaSources[0].load(loader);
    }
}
