/*
 * Callback that reports each keyframe's index and its time in microseconds.
 */
package tv.solvinia.mytvonline.exolib.record;

public interface RecordListener {
    void updateKeyframe(int keyframeIndex, long keyframeTimeUs);
}
