// Stand-in for the forked ExoPlayer: sources played one after another, one timeline window each.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConcatenatingMediaSource extends BaseMediaSource {

    private final List<MediaSource> mediaSources = new CopyOnWriteArrayList<>();

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources.addAll(Arrays.asList(mediaSources));
    }

    public void addMediaSource(MediaSource mediaSource) {
        mediaSources.add(mediaSource);
    }

    public int getSize() {
        return mediaSources.size();
    }

    public MediaSource getMediaSource(int index) {
        return mediaSources.get(index);
    }

    /** The player loads each child as its own window; alone this loads the first. */
    @Override
    public void load(MediaLoader loader) throws IOException, InterruptedException {
        if (!mediaSources.isEmpty()) {
            mediaSources.get(0).load(loader);
        }
    }
}
