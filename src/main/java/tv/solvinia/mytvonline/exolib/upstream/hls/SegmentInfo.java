/*
 * Immutable value holding one media segment's sequence number, its start time and duration in
 * microseconds, and its URL, exactly as given to the constructor.
 */
package tv.solvinia.mytvonline.exolib.upstream.hls;

public class SegmentInfo {
    public final long sequenceIndex;
    public final long startTimeUs;
    public final long durationUs;
    public final String url;
    public SegmentInfo(long sequenceIndex, long startTimeUs, long durationUs, String url) {
        this.sequenceIndex = sequenceIndex;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.url = url;
    }
}
