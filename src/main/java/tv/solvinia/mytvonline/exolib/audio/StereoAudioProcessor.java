/*
 * Base for processors that rewrite 16-bit stereo PCM one frame at a time. A subclass implements
 * processSample, which receives each frame's left and right samples in a two-element array and
 * edits them in place before they are written out.
 */
package tv.solvinia.mytvonline.exolib.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class StereoAudioProcessor extends BaseAudioProcessor {

    public static final int LEFT_SPEAKER = 0;
    public static final int RIGHT_SPEAKER = 1;
    public static final int PASSTHRU_SPEAKER = -1;

    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat)
            throws AudioProcessor.UnhandledAudioFormatException {
        // Returning NOT_SET leaves the processor inactive, so audio in any other format bypasses
        // it.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || inputAudioFormat.channelCount != 2) {
            return AudioProcessor.AudioFormat.NOT_SET;
        } else {
            return new AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, 2, C.ENCODING_PCM_16BIT);
        }
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        short samples[] = new short[2];
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        int size = limit - position;
        // Input and output frames are both 4 bytes, so this is the input size in whole frames; for
        // example, 16 input bytes give 4 frames and 16 output bytes.
        int remaining = (size / inputAudioFormat.bytesPerFrame) * outputAudioFormat.bytesPerFrame;
        ByteBuffer buffer = replaceOutputBuffer(remaining);
        for (int index = position; index < limit; index += inputAudioFormat.bytesPerFrame) {
            samples[0] = inputBuffer.getShort(index);
            samples[1] = inputBuffer.getShort(index + 2);
            processSample(samples);
            buffer.putShort(samples[0]);
            buffer.putShort(samples[1]);
        }
        ((Buffer) inputBuffer).position(limit);
        ((Buffer) buffer).flip();
    }

    public abstract void processSample(short samples[]);
}
