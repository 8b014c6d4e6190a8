// Stand-in for the forked ExoPlayer: formats of the same content (here one track each).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.util.Arrays;

public final class TrackGroup {

    public final int length;
    private final Format[] formats;

    /**
     * Zero formats are accepted here, whereas ExoPlayer's TrackGroup fails its state check when
     * given none.
     */
    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    public int indexOf(Format format) {
        for (int i = 0; i < formats.length; i++) {
            if (format == formats[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TrackGroup && Arrays.equals(formats, ((TrackGroup) obj).formats);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(formats);
    }
}
