// Stand-in for the forked ExoPlayer: picks the extractor of each HLS segment; a reusable one is handed back for the next.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Under DEFAULT, every segment goes to a TS extractor, and any previous extractor is handed back
 * without a check of its kind. ExoPlayer's default factory instead picks a TS, AAC, MP3,
 * fragmented MP4 or WebVTT extractor for each segment.
 */
public interface HlsExtractorFactory {

    final class Result {

        public final Extractor extractor;
        public final boolean isPackedAudioExtractor;
        public final boolean isReusable;

        public Result(Extractor extractor, boolean isPackedAudioExtractor, boolean isReusable) {
            this.extractor = extractor;
            this.isPackedAudioExtractor = isPackedAudioExtractor;
            this.isReusable = isReusable;
        }
    }

    /** TS segments, read by one live TS extractor kept across segments. */
    HlsExtractorFactory DEFAULT = (previous, uri, format, muxedCaptionFormats, timestampAdjuster,
            responseHeaders, input) -> new Result(previous != null ? previous
            : new TsExtractor(new DefaultTsPayloadReaderFactory(0), true, false, null, null), false, true);

    Result createExtractor(Extractor previousExtractor, Uri uri, Format format,
            List<Format> muxedCaptionFormats, TimestampAdjuster timestampAdjuster,
            Map<String, List<String>> responseHeaders, ExtractorInput sniffingExtractorInput)
            throws InterruptedException, IOException;
}
