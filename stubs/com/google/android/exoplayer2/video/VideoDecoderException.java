// Stand-in for the forked ExoPlayer: a video decoder error.
package com.google.android.exoplayer2.video;

public class VideoDecoderException extends Exception {

    public VideoDecoderException(String message) {
        super(message);
    }

    public VideoDecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
