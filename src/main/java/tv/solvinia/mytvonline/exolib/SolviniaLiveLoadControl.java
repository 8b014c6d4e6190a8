/*
 * Decides when the player keeps loading media and when playback may start. shouldStartPlayback
 * picks the start threshold, looks up a per-host value in SolviniaDatabase.Directory on its first
 * call of a session, and records when playback began. shouldContinueLoading loads between the
 * minimum and maximum buffer and, more than five seconds after that start, stores a tuned
 * threshold back for the host. onBuffering raises the threshold after quick stalls, and resetState
 * clears per-session state on prepare, stop and release.
 */
package tv.solvinia.mytvonline.exolib;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import tv.solvinia.mytvonline.exolib.upstream.SolviniaBandwidthMeter;
import tv.solvinia.mytvonline.exolib.util.SolviniaDatabase;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class SolviniaLiveLoadControl implements LoadControl {
    public final SolviniaBandwidthMeter.BaseBandwidthMeter bandwidthMeter;
    public final SolviniaDatabase.Directory directory;

    public final DefaultAllocator allocator;
    public final long minBufferAudioUs;
    public final long minBufferVideoUs;
    public final long maxBufferUs;
    public final int targetBufferBytesOverride;
    public final boolean prioritizeTimeOverSize;
    public final long backBufferDurationUs;
    public final boolean retainBackBuffer;
    public boolean hasVideoRenderer;
    /**
     * This is the start threshold for a fresh start. resetState sets it to 700 ms, so the
     * constructor argument holds only until the first reset; after that, onBuffering and the
     * per-host cache adjust it.
     */
    public long bufferForPlaybackUs;
    /**
     * resetState leaves this untouched, so its doubling in shouldStartPlayback carries over from
     * one session to the next.
     */
    public long bufferForPlaybackAfterRebufferUs;
    /**
     * Wall-clock time of the last playback start that was not a rebuffer. onBuffering and the host
     * cache step measure from it.
     */
    public long rebufferStartMs;

    public int targetBufferSize;
    public boolean loading;
    public boolean uriChecked;
    public boolean hostCacheChecked;

    public boolean reducedBuffer;
    public boolean fileSource;
    public boolean stableSourceBuffer;

    public String host;

    public final Logger logger;

    public SolviniaLiveLoadControl(SolviniaBandwidthMeter.BaseBandwidthMeter bandwidthMeter,
                                   SolviniaDatabase.Directory database,
                                   DefaultAllocator allocator,
                                   int minBufferAudioMs,
                                   int minBufferVideoMs,
                                   int maxBufferMs,
                                   int bufferForPlaybackMs,
                                   int bufferForPlaybackAfterRebufferMs,
                                   int targetBufferBytes,
                                   boolean prioritizeTimeOverSizeThresholds,
                                   int backBufferDurationMs,
                                   boolean retainBackBufferFromKeyframe) {
        logger = new Logger("SolviniaExo", "LControl");

        // These checks keep each start threshold at or below both minimums and each minimum at or
        // below the maximum. A failure throws IllegalArgumentException.
        assertGreaterOrEqual(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
        assertGreaterOrEqual(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
        assertGreaterOrEqual(minBufferAudioMs, bufferForPlaybackMs, "minBufferAudioMs", "bufferForPlaybackMs");
        assertGreaterOrEqual(minBufferVideoMs, bufferForPlaybackMs, "minBufferVideoMs", "bufferForPlaybackMs");
        assertGreaterOrEqual(minBufferAudioMs, bufferForPlaybackAfterRebufferMs, "minBufferAudioMs","bufferForPlaybackAfterRebufferMs");
        assertGreaterOrEqual(minBufferVideoMs, bufferForPlaybackAfterRebufferMs, "minBufferVideoMs","bufferForPlaybackAfterRebufferMs");
        assertGreaterOrEqual(maxBufferMs, minBufferAudioMs, "maxBufferMs", "minBufferAudioMs");
        assertGreaterOrEqual(maxBufferMs, minBufferVideoMs, "maxBufferMs", "minBufferVideoMs");
        assertGreaterOrEqual(backBufferDurationMs, 0, "backBufferDurationMs", "0");

        this.bandwidthMeter = bandwidthMeter;
        this.directory = database;
        this.allocator = allocator;
        this.minBufferAudioUs = C.msToUs(minBufferAudioMs);
        this.minBufferVideoUs = C.msToUs(minBufferVideoMs);
        this.maxBufferUs = C.msToUs(maxBufferMs);
        this.bufferForPlaybackUs = C.msToUs(bufferForPlaybackMs);
        this.bufferForPlaybackAfterRebufferUs = C.msToUs(bufferForPlaybackAfterRebufferMs);
        this.targetBufferBytesOverride = targetBufferBytes;
        this.prioritizeTimeOverSize = prioritizeTimeOverSizeThresholds;
        this.backBufferDurationUs = C.msToUs(backBufferDurationMs);
        this.retainBackBuffer = retainBackBufferFromKeyframe;
    }

    public static void assertGreaterOrEqual(int firstValue, int secondValue, String firstName, String secondName) {
        Assertions.checkArgument(firstValue >= secondValue, firstName + " cannot be less than " + secondName);
    }

    public static int calculateTargetBufferSize(Renderer[] renderers, TrackSelectionArray trackSelectionArray) {
        // Sums a per-type byte budget for each renderer that has a selected track; one audio and
        // one video track give 3538944 + 32768000 = 36306944 bytes. An unrecognised track type
        // throws.
        int targetBufferSize = 0;
        for (int i = 0; i < renderers.length; ++i) {
            if (trackSelectionArray.get(i) != null) {
                int bufferSize;
                // default buffer size per track type
                switch (renderers[i].getTrackType()) {
                    case C.TRACK_TYPE_DEFAULT:
                        bufferSize = 36438016;
                        break;
                    case C.TRACK_TYPE_AUDIO:
                        bufferSize = 3538944;
                        break;
                    case C.TRACK_TYPE_VIDEO:
                        bufferSize = 32768000;
                        break;
                    case C.TRACK_TYPE_TEXT:
                    case C.TRACK_TYPE_METADATA:
                    case C.TRACK_TYPE_CAMERA_MOTION:
                        bufferSize = 131072;
                        break;
                    case C.TRACK_TYPE_NONE:
                        bufferSize = 0;
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                targetBufferSize += bufferSize;
            }
        }

        return targetBufferSize;
    }

    public void onBuffering() {
        final long nowMs = System.currentTimeMillis();

        // Nothing happens until a non-rebuffering start has set rebufferStartMs since the last
        // reset.
        if (rebufferStartMs != C.TIME_UNSET) {
            // calculate increased play start buffer
            long intervalMs = nowMs - rebufferStartMs;
            final int rebufferIntervalAcceptableMs = 5000; // 5 sec
            // A stall within 5 s of starting raises the start threshold by 200 ms, capped at 2.5
            // s. From 700 ms, nine quick stalls reach the cap.
            if (intervalMs < rebufferIntervalAcceptableMs) {
                if(logger.isEnableD()) { logger.d("on buffering, increase bufferForPlaybackUs"); }

                bufferForPlaybackUs += C.msToUs(200);
                if(bufferForPlaybackUs > 2500000/*2.5sec*/) {
                    bufferForPlaybackUs = 2500000/*2.5sec*/;
                }
                if(logger.isEnableD()) { logger.d("bufferForPlaybackUs=%d", bufferForPlaybackUs); }
            }
        }
    }

    @Override
    public void onPrepared() {
        resetState(/*resetAllocator*/false);
    }

    @Override
    public void onTracksSelected(Renderer[] renderers,
                                 TrackGroupArray trackGroups,
                                 TrackSelectionArray trackSelectionArray) {
        boolean hasVideo = false;
        for (int i = 0; i < renderers.length; ++i) {
            if (renderers[i].getTrackType() == C.TRACK_TYPE_VIDEO
                    && trackSelectionArray.get(i) != null) {
                hasVideo = true;
                break;
            }
        }
        hasVideoRenderer = hasVideo;
        // When the override is left at C.LENGTH_UNSET, as the default control passes it, the
        // target comes from the selected tracks.
        targetBufferSize = targetBufferBytesOverride != C.LENGTH_UNSET ? targetBufferBytesOverride
                : calculateTargetBufferSize(renderers, trackSelectionArray);

        allocator.setTargetBufferSize(targetBufferSize);
    }

    @Override
    public void onStopped() {
        resetState(/*resetAllocator*/true);
    }

    @Override
    public void onReleased() {
        resetState(/*resetAllocator*/true);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public long getBackBufferDurationUs() {
        return backBufferDurationUs;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return retainBackBuffer;
    }

    //
    //  should be call after shouldStartPlayback()
    //
    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
        boolean isSizeReached = allocator.getTotalBytesAllocated() >= targetBufferSize;
        // The video minimum applies once any selected track plays on a video renderer. Audio-only
        // playback uses the audio minimum.
        long minBufferDurationUs = hasVideoRenderer ? minBufferVideoUs : minBufferAudioUs;
        long maxBufferDurationUs = maxBufferUs;

        if (reducedBuffer) {
            // reduce minimum and maximum buffers by 10 seconds
            minBufferDurationUs -= 10000000L;
            maxBufferDurationUs -= 10000000L;
        }

        // A file source pins both limits to 3 s, overriding the reduction. A stable source lowers
        // only the minimum, to 100 ms.
        if (fileSource) {
            minBufferDurationUs = 3000 * 1000;
            maxBufferDurationUs = 3000 * 1000;
        } else if (stableSourceBuffer) {
            minBufferDurationUs = 100 * 1000;
        }

        if (playbackSpeed > 1) {
            // At speed 2, a 20.4 s minimum becomes 40.8 s of media, which the clamp brings back
            // down to the maximum.
            long mediaDurationMinBufferUs = Util.getMediaDurationForPlayoutDuration(minBufferDurationUs, playbackSpeed);
            minBufferDurationUs = Math.min(mediaDurationMinBufferUs, maxBufferDurationUs);
        }


        // This is a hysteresis. Below the minimum, loading resumes unless size matters and the
        // byte target is reached; at or above the maximum, or once the byte target is reached, it
        // stops; in between, the previous decision stands.
        if (bufferedDurationUs < minBufferDurationUs) {
            loading = prioritizeTimeOverSize || !isSizeReached;
        } else if (bufferedDurationUs >= maxBufferDurationUs || isSizeReached) {
            loading = false;
        }

        if(loading && logger.isEnableD()) {
            logger.d("should loading => %d : %d / %d",
                    bufferedDurationUs/1000,
                    (minBufferDurationUs/1000),
                    (maxBufferDurationUs/1000));
        }

        // This runs once per session, after shouldStartPlayback has found a host and more than 5 s
        // have passed since playback started. By then, the stored threshold shows whether
        // onBuffering raised it.
        if (!hostCacheChecked && host != null) { // check cache information on uri next time
            final int buffering_for_back_cache_periodMs = 5000; // 5 second
            long nowMs = System.currentTimeMillis();
            if ( (nowMs - rebufferStartMs) > (long)buffering_for_back_cache_periodMs) {
                hostCacheChecked = true;

                Long bufferForPlaybackUsLong = (Long)directory.read1("/HostPbCache/" + host, SolviniaDatabase.ReadType.LONG);
                // An unchanged threshold means no stall raised it, so a value 200 ms lower,
                // floored at 700 ms, is written for the next session; 1100 ms stored and current
                // gives 900 ms. A changed or missing entry stores the current value instead.
                // Either way, the write does not change bufferForPlaybackUs now.
                if ( bufferForPlaybackUsLong != null && bufferForPlaybackUsLong == bufferForPlaybackUs) {
                    final long gapUs = C.msToUs(200); // 200ms
                    final long minBufferForPlaybackUs = C.msToUs(700);
                    long newBufferForPlaybackUs = Math.max(minBufferForPlaybackUs, bufferForPlaybackUs - gapUs); // check decrease value

                    if (bufferForPlaybackUs != newBufferForPlaybackUs) { // if decreased
                        directory.write("/HostPbCache/" + host, newBufferForPlaybackUs);
                        if(logger.isEnableD()) {logger.d("write decrease bufferPlaybackUs = %d", newBufferForPlaybackUs); }
                    }
                } else { // new information
                    directory.write("/HostPbCache/" + host, bufferForPlaybackUs);
                    if(logger.isEnableD()) {logger.d("write new/increase bufferPlaybackUs = %d", bufferForPlaybackUs); }
                }
            }
        }

        return loading;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs,
                                       float playbackSpeed,
                                       boolean rebuffering) {
        // Buffered media time is turned into playout time at the current speed before it is
        // compared with the thresholds.
        bufferedDurationUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed);

        // read bufferPlaybackUs from database(cache)
        if (!uriChecked) {
            Uri uri = bandwidthMeter.getUri();
            // Only the exact scheme http reads the per-host cache. Other schemes keep host null,
            // which also skips the write-back in shouldContinueLoading, and uriChecked limits the
            // lookup to once per session.
            if (uri != null && "http".equals(uri.getScheme())) {
                host = uri.getHost();
                Long bufferForPlaybackUsLong = (Long)directory.read1("/HostPbCache/" + host, SolviniaDatabase.ReadType.LONG);
                bufferForPlaybackUs = bufferForPlaybackUsLong == null ? bufferForPlaybackUs : bufferForPlaybackUsLong;
                if(logger.isEnableD()) {logger.d("read bufferForPlaybackUs = %d", bufferForPlaybackUs); }
            }

            uriChecked = true;
        }

        // A file source needs 2.5 s, a rebuffer uses the after-rebuffer threshold and a fresh
        // start uses the tuned one. A stable source overrides all three with 1.3 s on devices
        // matched by isAmlogicGtvDevice, or 100 ms elsewhere.
        long minBufferDurationUs = fileSource ? 2500000 : (rebuffering
                ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs);

        if (stableSourceBuffer) {
            minBufferDurationUs = Constant.isAmlogicGtvDevice() ? 1300 * 1000 : 100 * 1000;
        }
        // A threshold of zero or less starts playback at once. The byte target can start playback
        // only when time is not prioritized over size.
        boolean shouldStartPlayback = minBufferDurationUs <= 0
                || bufferedDurationUs >= minBufferDurationUs
                || (!prioritizeTimeOverSize && allocator.getTotalBytesAllocated() >= targetBufferSize);

        if (shouldStartPlayback && !rebuffering) {
            rebufferStartMs = System.currentTimeMillis();
        }

        if(shouldStartPlayback && rebuffering) {
            final int accumulated_play_start_bufferMs = 5000; // 5sec
            // Each rebuffer that ends doubles the next after-rebuffer threshold, up to 5 s: 500 ms
            // goes to 1 s, 2 s, 4 s, then 5 s. A value of 0 stays 0.
            bufferForPlaybackAfterRebufferUs =
                    Math.min(C.msToUs(accumulated_play_start_bufferMs), bufferForPlaybackAfterRebufferUs * 2);

            if(logger.isEnableD()) { logger.d("increase bufferForPlaybackAfterRebufferUs = %d", bufferForPlaybackAfterRebufferUs); }
        }

        return shouldStartPlayback;
    }

    public void setFileSourceSetting(boolean enabled) {
        fileSource = enabled;
    }

    public void setStableSourceBufferSetting(boolean enabled) {
        stableSourceBuffer = enabled;
    }

    public final void resetState(boolean resetAllocator) {
        // The file and stable-source flags are cleared too, so their setters must run again after
        // each prepare.
        targetBufferSize = 0;
        loading = false;
        uriChecked = false;
        hostCacheChecked = false;
        rebufferStartMs = C.TIME_UNSET;
        bufferForPlaybackUs = C.msToUs(700);
        host = null;
        reducedBuffer = false;
        stableSourceBuffer = false;
        fileSource = false;

        if(logger.isEnableD()) { logger.d("Reset"); }
        if (resetAllocator) {
            // Only stop and release free the allocator's memory; prepare passes false.
            allocator.reset();
        }
    }
}
