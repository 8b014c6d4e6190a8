// Stand-in for the forked ExoPlayer: the extractors a progressive source sniffs, with the fork's TS options.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;
import com.google.android.exoplayer2.extractor.ts.Ac4Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TimeCalibrator;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

    private int tsFlags;
    private boolean tsForceLive;
    private boolean tsOperationToBG;
    private boolean tsReversePtsHandling;
    private TimeCalibrator.OnCalibration tsTimeCalibrator;
    private Predicate<Long> tsPcrLogger;
    private ExtractorsFactory customTsExtractorFactory;

    public synchronized DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        tsFlags = flags;
        return this;
    }

    /** Fork: the TS extractor treats the input as live (no duration, unseekable). */
    public synchronized DefaultExtractorsFactory setTsExtractorToForceLiveStream() {
        tsForceLive = true;
        return this;
    }

    /** Fork: extraction runs on the loading thread in any case here; the flag is kept. */
    public synchronized DefaultExtractorsFactory setTsExtractorOperationToBG(boolean background) {
        tsOperationToBG = background;
        return this;
    }

    public synchronized DefaultExtractorsFactory setTsReversePTSHandling(boolean handle) {
        tsReversePtsHandling = handle;
        return this;
    }

    public synchronized DefaultExtractorsFactory setTsTimeCalibrator(TimeCalibrator.OnCalibration calibrator) {
        tsTimeCalibrator = calibrator;
        return this;
    }

    public synchronized DefaultExtractorsFactory setTsExtractorPcrLogger(Predicate<Long> pcrLogger) {
        tsPcrLogger = pcrLogger;
        return this;
    }

    /** Fork: the TS extractor comes from this factory instead. */
    public synchronized DefaultExtractorsFactory setCustomTsExtractorFactory(ExtractorsFactory factory) {
        customTsExtractorFactory = factory;
        return this;
    }

    @Override
    public synchronized Extractor[] createExtractors() {
        List<Extractor> extractors = new ArrayList<>();
        if (customTsExtractorFactory != null) {
            extractors.addAll(Arrays.asList(customTsExtractorFactory.createExtractors()));
        } else {
            extractors.add(new TsExtractor(new DefaultTsPayloadReaderFactory(tsFlags), tsForceLive,
                    tsReversePtsHandling, tsTimeCalibrator, tsPcrLogger));
        }
        // Besides TS, only this container check and four sync-word audio formats are tried, where
        // ExoPlayer's factory also offers FLV, Ogg, PS, WAV and AMR extractors among others.
        extractors.add(new ContainerExtractor());
        extractors.add(new AdtsExtractor());
        extractors.add(new Ac3Extractor());
        extractors.add(new Ac4Extractor());
        extractors.add(new Mp3Extractor(0, 0));
        return extractors.toArray(new Extractor[0]);
    }

    /** MP4 and Matroska/WebM files, recognised by their first box or EBML header, not parsed. */
    private static final class ContainerExtractor extends SyncWordExtractor {

        /**
         * An MP4 or Matroska/WebM match gives one video/mp4 track carrying the raw file bytes,
         * where ExoPlayer's Mp4Extractor and MatroskaExtractor parse them into separate tracks.
         */
        ContainerExtractor() {
            super(MimeTypes.VIDEO_MP4, null);
        }

        @Override
        protected boolean matches(byte[] head) {
            boolean mp4 = head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p';
            boolean ebml = (head[0] & 0xFF) == 0x1A && (head[1] & 0xFF) == 0x45
                    && (head[2] & 0xFF) == 0xDF && (head[3] & 0xFF) == 0xA3;
            return mp4 || ebml;
        }
    }
}
