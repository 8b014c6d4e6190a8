// Stand-in for the forked ExoPlayer: the tracks of one group chosen for a renderer, and the one playing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {

    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    TrackGroup getTrackGroup();

    int length();

    Format getFormat(int index);

    int getIndexInTrackGroup(int index);

    /** The index in this selection of the group's track, or C.INDEX_UNSET. */
    int indexOf(int indexInTrackGroup);

    Format getSelectedFormat();

    int getSelectedIndex();
}
