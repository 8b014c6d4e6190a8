/*
 * Extractor that accepts any input and pulls raw bytes through without parsing them or creating
 * tracks. Each read fills a reusable buffer, adds the count to a running total, and discards the
 * bytes. The media is declared unseekable with unknown duration, so seek and release have nothing
 * to do.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;

import java.io.IOException;

public class TsPassthruExtractor implements Extractor {
    /**
     * Factory for {@link TsPassthruExtractor} instances.
     */
    public static class Factory implements ExtractorsFactory {
        @Override
        public Extractor[] createExtractors() {
            return new Extractor[] {new TsPassthruExtractor()};
        }
    }

    public byte[] buffer;
    public int bytesRead = 0;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        return true;
    }

    @Override
    public void init(ExtractorOutput output) {
        Log.i("SampleExo", "init Null Extractor");
        // Room for 2000 blocks of 188 bytes per read. init must run before read, or the buffer is
        // null.
        buffer = new byte[188*2000];
        output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
    }

    @Override
    public void seek(long position, long timeUs) {

    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
        // This local bytesRead shadows the field; the field holds the running total across calls.
        int bytesRead = input.read(buffer, 0, buffer.length);
        if (bytesRead == C.RESULT_END_OF_INPUT) {
            return RESULT_END_OF_INPUT;
        }

        this.bytesRead += bytesRead;

        // Throttle when the input delivers less than a full buffer
        if (bytesRead < buffer.length) {
            Thread.sleep(20);
        }

        // Asks to continue whenever data was read.
        return RESULT_CONTINUE;
    }

    @Override
    public void release() {

    }
}
