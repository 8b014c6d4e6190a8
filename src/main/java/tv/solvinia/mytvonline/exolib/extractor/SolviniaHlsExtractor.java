package tv.solvinia.mytvonline.exolib.extractor;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;

/**
 * Render-side extractor for an HLS channel. It reads the TS packets that
 * SolviniaDataHlsExtractorFactory copied chunk by chunk into the live pipe, with tracks keyed by
 * stream type as in HLS, so the chunks of every variant feed the same tracks. The format packets
 * written at a variant change carry the transport error bit and are dropped.
 */
public final class SolviniaHlsExtractor implements Extractor {

    public static final ExtractorsFactory FACTORY = () -> new Extractor[] {new SolviniaHlsExtractor()};

    public final SolviniaTsExtractor tsExtractor;

    public SolviniaHlsExtractor() {
        // The same payload reader flags as the data side's HlsChunkMedia.
        tsExtractor = new SolviniaTsExtractor(false, SolviniaTsExtractor.MODE_HLS,
                new TimestampAdjuster(0), new DefaultTsPayloadReaderFactory(17), false);
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        return tsExtractor.sniff(input);
    }

    @Override
    public void init(ExtractorOutput output) {
        tsExtractor.init(output);
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition)
            throws IOException, InterruptedException {
        return tsExtractor.read(input, seekPosition);
    }

    /**
     * The pipe is live and is read on from where it stands, so there is nothing to seek.
     */
    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void release() {
        tsExtractor.release();
    }
}
