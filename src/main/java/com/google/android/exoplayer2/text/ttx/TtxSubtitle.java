/*
 * Holds one fixed cue list shown from time zero on: a single event at time 0, the cues for every
 * non-negative time, and no later event, so they stay until the decoder hands over a new subtitle.
 */
package com.google.android.exoplayer2.text.ttx;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.Collections;
import java.util.List;

final class TtxSubtitle implements Subtitle
{
    /**
     * Shared instance with no cues, used by TtxDecoder before any rows and after a negative parser
     * count.
     */
    public static final TtxSubtitle EMPTY = new TtxSubtitle();

    private final List<Cue> cues;

    public TtxSubtitle(List<Cue> cueList)
    {
        cues = cueList;
    }

    public TtxSubtitle()
    {
        cues = Collections.emptyList();
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        return timeUs >= 0 ? cues : Collections.<Cue>emptyList();
    }

    @Override
    public long getEventTime(int index) {
        return 0;
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        return timeUs < 0 ? 0 : C.INDEX_UNSET;
    }
}
