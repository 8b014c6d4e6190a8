/*
 * Subtype of VideoDecoderException that carries only a message, so a handler can single out this
 * failure by its class.
 */
package tv.solvinia.mytvonline.exolib.renderer;

import com.google.android.exoplayer2.video.VideoDecoderException;

public class VideoDecoderExceptionForExceedsCapabilities extends VideoDecoderException {

    public VideoDecoderExceptionForExceedsCapabilities(String message) {
        super(message);
    }
}
