// Stand-in for the forked ExoPlayer: a selection meant to adapt between tracks; here it stays on the first.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public class AdaptiveTrackSelection extends FixedTrackSelection {

    public static class Factory implements TrackSelection.Factory {

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks);
        }
    }

    public AdaptiveTrackSelection(TrackGroup group, int... tracks) {
        super(group, tracks);
    }
}
