// Stand-in for the forked ExoPlayer: an HLS media playlist (segments).
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {

    public static final class Segment {

        /** The URL as written in the playlist. */
        public final String url;
        public final String title;
        public final long durationUs;
        /** Start time relative to the playlist's first segment. */
        public final long relativeStartTimeUs;
        public final int relativeDiscontinuitySequence;

        public Segment(String url, String title, long durationUs, long relativeStartTimeUs,
                int relativeDiscontinuitySequence) {
            this.url = url;
            this.title = title;
            this.durationUs = durationUs;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.relativeDiscontinuitySequence = relativeDiscontinuitySequence;
        }
    }

    public final long mediaSequence;
    public final long targetDurationUs;
    public final boolean hasEndTag;
    public final List<Segment> segments;
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, List<String> tags, long mediaSequence,
            long targetDurationUs, boolean hasEndTag, List<Segment> segments) {
        super(baseUri, tags);
        this.mediaSequence = mediaSequence;
        this.targetDurationUs = targetDurationUs;
        this.hasEndTag = hasEndTag;
        this.segments = Collections.unmodifiableList(segments);
        Segment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        this.durationUs = last == null ? 0 : last.relativeStartTimeUs + last.durationUs;
    }
}
