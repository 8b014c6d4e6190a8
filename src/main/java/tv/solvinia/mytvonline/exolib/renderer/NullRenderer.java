/*
 * Video renderer that reads samples from its stream and discards them, counting format changes and
 * buffers, while also acting as the player's media clock through a StandaloneMediaClock. render
 * reads ahead of the playback position until the source has nothing more or the stream ends.
 * isReady compares the newest sample time with that position, or falls back to the source's own
 * readiness. onStarted and onStopped run and halt the clock, onPositionReset moves it and onReset
 * returns it to zero. Subclasses can hook onFormatRead and onBufferRead, which run inside render
 * after the matching counter is updated.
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
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.StandaloneMediaClock;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import tv.solvinia.mytvonline.exolib.util.Logger;
import tv.solvinia.mytvonline.exolib.util.Utils;

public class NullRenderer extends BaseRenderer implements MediaClock {

    public final Logger logger = new Logger("ExoLib", "NullRender");

    public int decodedBufferCount;

    public int formatChangeCount;
    public long positionUs;
    public int resetCount = 0;
    public boolean streamEnded;
    public final DecoderInputBuffer inputBuffer;
    public final FormatHolder formatHolder;
    /**
     * Timestamp of the newest sample read. Long.MIN_VALUE means no sample since the last position
     * reset, so isReady then relies on the source alone.
     */
    public long lastBufferTimeUs;
    public Utils.FrequentlyHelper throttle;
    public final StandaloneMediaClock standaloneClock;

    /**
     * Because this is true, the null-format check in render is skipped.
     */
    private static final boolean assertionsOff = true;

    public NullRenderer(Handler eventHandler,
                        VideoRendererEventListener eventListener) {
        super(C.TRACK_TYPE_VIDEO);
        logger.i("on Create");
        new VideoRendererEventListener.EventDispatcher(eventHandler, eventListener);
        inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        formatHolder = new FormatHolder();
        lastBufferTimeUs = Long.MIN_VALUE;
        throttle = new Utils.FrequentlyHelper(400L);
        standaloneClock = new StandaloneMediaClock(Clock.DEFAULT);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return standaloneClock.getPlaybackParameters();
    }

    @Override
    public long getPositionUs() {
        return standaloneClock.getPositionUs();
    }

    @Override
    public boolean isEnded() {
        return streamEnded;
    }

    @Override
    public boolean isReady() {
        // Example: at position 5,000,000 us with the last sample at 5,100,000 us, the renderer is
        // ready even if the source has nothing more buffered.
        return lastBufferTimeUs >= positionUs || isSourceReady();
    }

    @Override
    public void onDisabled() {
        logger.i("onDisabled");
        super.onDisabled();
    }

    @Override
    public void onEnabled(boolean joining) throws ExoPlaybackException {
        logger.i("onEnabled");
        super.onEnabled(joining);
    }

    @Override
    public void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        // Logged in whole seconds: 12,500,000 us prints 12.
        logger.i("onPositionReset(%d)", positionUs / 1000000);
        // The standalone clock is moved to the new position, 0 included.
        this.positionUs = positionUs;
        // Forgetting the last buffer time makes isReady wait for a sample at or past the new
        // position. Clearing streamEnded lets render read again after the end was reached.
        lastBufferTimeUs = Long.MIN_VALUE;
        standaloneClock.resetPosition(positionUs);
        resetCount++;
        streamEnded = false;
    }

    @Override
    public void onReset() {
        logger.i("onReset");
        super.onReset();
        standaloneClock.resetPosition(0);
    }

    @Override
    public void onStarted() throws ExoPlaybackException {
        logger.i("onStarted");
        super.onStarted();
        standaloneClock.start();
    }

    @Override
    public void onStopped() throws ExoPlaybackException {
        logger.i("onStopped");
        super.onStopped();
        standaloneClock.stop();
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // After the end-of-stream buffer, render does nothing until onPositionReset clears the
        // flag.
        if (streamEnded) {
            return;
        }

        // movePosition to current position
        this.positionUs = positionUs;

        // Reading continues while throttle.check() is true or the newest sample is less than
        // 250,000 us ahead. At position 1,000,000 us it reads until a sample at 1,250,000 us or
        // later arrives, unless the source returns nothing first.
        while (throttle.check() || (lastBufferTimeUs < (positionUs + 250000))) {
            // The format and buffer are cleared before each read so that a value from the previous
            // pass is not taken for new data.
            formatHolder.format = null;
            inputBuffer.clear();

            int result = readSource(formatHolder, inputBuffer, false);

            if (result == C.RESULT_FORMAT_READ) {
                formatChangeCount++;
                if (!assertionsOff) {
                    if (formatHolder.format == null) {
                        throw new AssertionError();
                    }
                }

                Format format = formatHolder.format;

                onFormatRead();
            } else if (result == C.RESULT_BUFFER_READ) {
                if (inputBuffer.isEndOfStream()) {
                    streamEnded = true;
                    return;
                }

                lastBufferTimeUs = inputBuffer.timeUs;
                decodedBufferCount++;

                onBufferRead();
            } else {
                // Any other result must be nothing-read. The loop ends and waits for the next
                // render call.
                Assertions.checkState(result == C.RESULT_NOTHING_READ);
                return;
            }
        }
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        standaloneClock.setPlaybackParameters(playbackParameters);
    }

    @Override
    public int supportsFormat(Format format) throws ExoPlaybackException {
        // A sample MIME type such as video/avc maps to the video track type and is accepted with
        // seamless adaptation but without tunneling. Audio or text types are reported as
        // unsupported.
        return MimeTypes.getTrackType(format.sampleMimeType) == getTrackType()
            ? RendererCapabilities.create(FORMAT_HANDLED, ADAPTIVE_SEAMLESS, TUNNELING_NOT_SUPPORTED)
            : RendererCapabilities.create(FORMAT_UNSUPPORTED_TYPE);
    }

    /**
     * Hook for subclasses, called after each non-end sample is counted. inputBuffer still holds
     * that sample.
     */
    public void onBufferRead() {

    }

    /**
     * Hook for subclasses, called after a format read. formatHolder.format holds the new format.
     */
    public void onFormatRead() {
    }

    @Override
    public MediaClock getMediaClock() {
        return this;
    }
}
