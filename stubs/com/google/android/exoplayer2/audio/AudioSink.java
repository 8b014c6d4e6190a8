// Stand-in for the forked ExoPlayer: the audio output; only its write error is used here.
package com.google.android.exoplayer2.audio;

public interface AudioSink {

    /** An AudioTrack write error with its code. */
    final class WriteException extends Exception {

        public final int errorCode;

        public WriteException(int errorCode) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }
}
