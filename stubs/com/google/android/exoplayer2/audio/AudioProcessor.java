// Stand-in for the forked ExoPlayer: a step that changes PCM audio on its way to the output.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {

    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    final class AudioFormat {

        public static final AudioFormat NOT_SET = new AudioFormat(Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;
        public final int bytesPerFrame;

        /**
         * ExoPlayer also gives a frame size for 8-, 24- and 32-bit and float PCM instead of
         * NO_VALUE.
         */
        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
            // 16-bit PCM has 2 bytes a sample; other encodings are not framed here.
            this.bytesPerFrame = encoding == 2 ? channelCount * 2 : Format.NO_VALUE;
        }
    }

    final class UnhandledAudioFormatException extends Exception {

        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled format: " + inputAudioFormat.sampleRate + "/" + inputAudioFormat.channelCount
                    + "/" + inputAudioFormat.encoding);
        }
    }

    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

    boolean isActive();

    void queueInput(ByteBuffer inputBuffer);

    void queueEndOfStream();

    ByteBuffer getOutput();

    boolean isEnded();

    void flush();

    void reset();
}
