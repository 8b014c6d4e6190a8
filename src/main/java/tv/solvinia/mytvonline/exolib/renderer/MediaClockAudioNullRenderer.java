/*
 * Acts as an audio renderer that reads audio samples from the source and drops them, while also
 * serving as the player's media clock through a wrapped standalone clock. Each render call pulls
 * samples until the last one read is 250 ms past the playback position. It counts buffers and
 * format changes and calls two empty hooks. The lifecycle callbacks start, stop and reposition the
 * standalone clock, so the reported position follows elapsed time rather than sample timestamps.
 * If the renderer was started but is now only enabled with the clock stopped, render may start the
 * clock itself once samples run five seconds ahead.
 */
package tv.solvinia.mytvonline.exolib.renderer;

import android.os.Handler;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.audio.AudioDecoderException;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.decoder.SimpleOutputBuffer;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.StandaloneMediaClock;

import tv.solvinia.mytvonline.exolib.util.Logger;
import tv.solvinia.mytvonline.exolib.util.Utils;

public class MediaClockAudioNullRenderer extends BaseRenderer implements MediaClock {

    public final Logger logger = new Logger("SolviniaExo", "NullAudioRender");

    /**
     * Reused for every sample read in render, and cleared before each read so no earlier data
     * carries over.
     */
    public final DecoderInputBuffer inputBuffer;
    /**
     * Supplies every position this renderer reports as a media clock; the lifecycle callbacks and
     * the force start in render start, stop and reset it.
     */
    public final StandaloneMediaClock standaloneClock;
    public final Clock clock;

    /**
     * Kept so getPlaybackParameters returns the last value set; the same value goes to the
     * standalone clock, which applies the speed to its position.
     */
    public PlaybackParameters playbackParameters;

    /**
     * Holds C.TIME_UNSET until the force-start guard reads a sample; position resets and stops set
     * it back to unset.
     */
    public long mediaClockStartUs; //media data 첫 시작
    /**
     * Timestamp of the latest sample read; Long.MIN_VALUE makes the read loop run after
     * construction or a position reset.
     */
    public long lastSampleTimeUs;
    /**
     * Last value returned by getPositionUs, stored on each call.
     */
    public long lastPositionUs;

    /**
     * Set in onStarted and cleared only in onReset, so it stays true after onStopped; render uses
     * it to tell a stopped renderer from one never started.
     */
    public boolean started;

    /**
     * Set when an end-of-stream buffer is read; render returns at once while it holds, and a
     * position reset clears it.
     */
    public boolean ended;

    /**
     * Counts non-end-of-stream samples read in render, while formatChangeCount counts format reads
     * and positionResetCount counts calls to onPositionReset.
     */
    public int bufferCount; //loaded count
    public int formatChangeCount;
    public int positionResetCount = 0;


    public MediaClockAudioNullRenderer(Handler eventHandler,
                                       AudioRendererEventListener eventListener,
                                       Clock clock) {
        super(C.TRACK_TYPE_AUDIO);
        new AudioRendererEventListener.EventDispatcher(eventHandler, eventListener);
        inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        lastSampleTimeUs = Long.MIN_VALUE;

        playbackParameters = PlaybackParameters.DEFAULT;

        this.clock = clock;
        // Built on the same injected clock as the clock field, so both measure the same elapsed
        // time.
        standaloneClock = new StandaloneMediaClock(clock);
    }

    @Override
    public MediaClock getMediaClock() {
        // Makes this renderer the player's media clock, so getPositionUs below drives the playback
        // position.
        return this;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
        standaloneClock.setPlaybackParameters(playbackParameters);
    }

    @Override
    public long getPositionUs() {
        // Sample timestamps read in render never move this position except through the force-start
        // reset.
        lastPositionUs = standaloneClock.getPositionUs();
        return lastPositionUs;
    }

    @Override
    public boolean isEnded() {
        return ended;
    }

    @Override
    public boolean isReady() {
        // Readiness depends only on the source having data, not on the clock.
        return isSourceReady();
    }

    @Override
    public void onDisabled() {
        if (logger.isEnableD()) {
            logger.i("onDisabled");
        }
        super.onDisabled();
    }

    @Override
    public void onEnabled(boolean joining) throws ExoPlaybackException {
        if (logger.isEnableD()) {
            logger.i("onEnabled");
        }
        super.onEnabled(joining);
    }

    @Override
    public void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        if (logger.isEnableD()) {
            logger.i("onPosition Reset %d", positionUs / 1_000_000);
        }
        long now = clock.elapsedRealtime();

        // Clearing the last sample time makes the next render read from the new position, and
        // clearing the start time restarts the force-start window.
        lastSampleTimeUs = Long.MIN_VALUE;
        mediaClockStartUs = C.TIME_UNSET;
        ++positionResetCount;
        new Utils.LongCapacitor(900000L);

        // The clock jumps to the new position but keeps its running or stopped state.
        standaloneClock.resetPosition(positionUs);
        ended = false;
    }

    @Override
    public void onReset() {
        if (logger.isEnableD()) {
            logger.i("onReset");
        }
        super.onReset();

        // Only a reset clears started, which turns off the force-start guard in render.
        started = false;
    }

    @Override
    public void onStarted() throws ExoPlaybackException {
        if (logger.isEnableD()) {
            logger.i("onStarted");
        }
        super.onStarted();
        // Apart from a force start in render, the clock runs only between onStarted and onStopped.
        standaloneClock.start();
        started = true;
    }

    @Override
    public void onStopped() throws ExoPlaybackException {
        if (logger.isEnableD()) {
            logger.i("onStopped");
        }
        super.onStopped();
        standaloneClock.stop();

        // Makes the force-start window restart from the first sample read after the next start.
        // A position reset, such as a seek while paused, restarts it the same way.
        mediaClockStartUs = C.TIME_UNSET;
    }

    @Override
    public void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
        if (logger.isEnableD()) {
            logger.i("onStreamChanged");
        }
        super.onStreamChanged(formats, offsetUs);
    }

    @Override
    public int supportsFormat(Format format) throws ExoPlaybackException {
        // Accepts any format whose sample MIME type maps to the audio track type, with seamless
        // adaptation and no tunneling; any other format is reported as an unsupported type.
        return getTrackType() == MimeTypes.getTrackType(format.sampleMimeType)
                ? RendererCapabilities.create(FORMAT_HANDLED, ADAPTIVE_SEAMLESS, TUNNELING_NOT_SUPPORTED) : RendererCapabilities.create(FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (ended) {
            return;
        }

        // For example, at position 1_000_000 the loop stops once a sample at 1_250_000 or later is
        // read, or when the source has nothing ready.
        final long nextRenderMediaTime = 250_000;
        while(lastSampleTimeUs < positionUs + nextRenderMediaTime) {
            FormatHolder fmh = getFormatHolder();
            inputBuffer.clear();
            // Samples are read and dropped; nothing is decoded or output.
            int ret = readSource(fmh, inputBuffer, false);

            // A format read consumes no sample, so the loop goes on reading.
            if (ret == C.RESULT_FORMAT_READ) {
                if (logger.isEnableD()) {
                    logger.d("track type " + getTrackType());
                }
                ++formatChangeCount;

                assert fmh.format != null;
                Format newFormat = fmh.format;
                onFormatChanged();
                continue;
            }

            if (ret != C.RESULT_BUFFER_READ) {
                // Any result other than a buffer or a format must be nothing-read; the loop then
                // waits for the next render call.
                Assertions.checkState(ret == C.RESULT_NOTHING_READ);
                break;
            } else {
                if (inputBuffer.isEndOfStream()) {
                    ended = true;
                    return;
                }

                long atUs = inputBuffer.timeUs;
                // Moving the last sample time forward is what brings the loop toward its exit
                // condition.
                lastSampleTimeUs = atUs;

                // Guard against the renderer being enabled but not started or reset. This is
                // possible because the renderer clock is used for scheduling.
                if (started && getState() == STATE_ENABLED && !standaloneClock.isStarted()) {
                    // The first sample read in this state opens the window; for example, a start
                    // of 10_000_000 means a sample after 15_000_000 triggers a force start.
                    if (mediaClockStartUs == C.TIME_UNSET) {
                        mediaClockStartUs = atUs;
                    }

                    final int SAFE_TIME = 5_000_000;
                    // On trigger the clock jumps 2.5 s past its current position and starts, so a
                    // stopped clock at 3_000_000 becomes 5_500_000 and runs; after that isStarted
                    // is true and later samples skip the guard.
                    if (atUs > mediaClockStartUs + SAFE_TIME) {
                        if (logger.isEnableD()) {
                            logger.i("Force Start MediaClock");
                        }

                        final int AHEAD_US = SAFE_TIME / 2;
                        standaloneClock.resetPosition(standaloneClock.getPositionUs() + AHEAD_US);
                        standaloneClock.start();
                    }
                }

                bufferCount++;

                onBufferRendered();
            }
        }
    }

    /**
     * Empty here; subclasses can override it to act on each counted sample.
     */
    public void onBufferRendered() {

    }

    /**
     * Empty here; it is called on each format read before reading goes on.
     */
    public void onFormatChanged() {
    }

    /**
     * Decoder with one input and one output buffer that writes no output data; it only copies the
     * end-of-stream flag to the output and never reports an error.
     */
    public static final class FakeDecoder extends SimpleDecoder<DecoderInputBuffer, SimpleOutputBuffer, AudioDecoderException> {

        public FakeDecoder() {
            super(new DecoderInputBuffer[1], new SimpleOutputBuffer[1]);
        }

        public AudioDecoderException decodeBuffer(DecoderInputBuffer inputBuffer, SimpleOutputBuffer outputBuffer) {
            if (inputBuffer.isEndOfStream()) {
                outputBuffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);
                return null;
            }

            // nothing to do
            return null;
        }

        @Override
        public DecoderInputBuffer createInputBuffer() {
            return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
        }

        @Override
        public SimpleOutputBuffer createOutputBuffer() {
            return new SimpleOutputBuffer(this);
        }

        @Override
        public AudioDecoderException createUnexpectedDecodeException(Throwable error) {
            return new AudioDecoderException("Unexpected decode error", error);
        }

        @Override
        public AudioDecoderException decode(DecoderInputBuffer inputBuffer, SimpleOutputBuffer outputBuffer, boolean reset) {
            return decodeBuffer(inputBuffer, outputBuffer);
        }

        @Override
        public String getName() {
            return "FakeDecoder";
        }
    }
}
