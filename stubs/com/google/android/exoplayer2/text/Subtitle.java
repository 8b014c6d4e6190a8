// Stand-in for the forked ExoPlayer: decoded subtitles, as cues that change at event times.
package com.google.android.exoplayer2.text;

import java.util.List;

public interface Subtitle {

    /** The index of the first event after timeUs, or C.INDEX_UNSET. */
    int getNextEventTimeIndex(long timeUs);

    int getEventTimeCount();

    long getEventTime(int index);

    List<Cue> getCues(long timeUs);
}
