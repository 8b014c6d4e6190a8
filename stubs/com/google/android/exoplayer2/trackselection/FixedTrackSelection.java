// Stand-in for the forked ExoPlayer: a selection of tracks of one group that plays its first one.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

import java.util.Arrays;

public class FixedTrackSelection implements TrackSelection {

    private final TrackGroup group;
    private final int[] tracks;

    public FixedTrackSelection(TrackGroup group, int... tracks) {
        this.group = group;
        // Tracks stay in the order given; ExoPlayer's base selection sorts them by decreasing
        // bitrate, so index 0 there is the highest-bitrate track.
        this.tracks = tracks.clone();
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public int length() {
        return tracks.length;
    }

    @Override
    public Format getFormat(int index) {
        return group.getFormat(tracks[index]);
    }

    @Override
    public int getIndexInTrackGroup(int index) {
        return tracks[index];
    }

    @Override
    public int indexOf(int indexInTrackGroup) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == indexInTrackGroup) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public Format getSelectedFormat() {
        return getFormat(getSelectedIndex());
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && group == ((FixedTrackSelection) obj).group
                && Arrays.equals(tracks, ((FixedTrackSelection) obj).tracks);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(group) + Arrays.hashCode(tracks);
    }
}
