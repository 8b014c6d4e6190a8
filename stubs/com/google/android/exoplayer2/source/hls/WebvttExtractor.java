// Stand-in for the forked ExoPlayer: the WebVTT segment extractor of HLS (checks the header; cues are not parsed).
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.extractor.SyncWordExtractor;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.nio.charset.StandardCharsets;

public final class WebvttExtractor extends SyncWordExtractor {

    public WebvttExtractor(String language, TimestampAdjuster timestampAdjuster) {
        super(MimeTypes.TEXT_VTT, language);
    }

    /** "WEBVTT", after an optional UTF-8 byte order mark. */
    @Override
    protected boolean matches(byte[] head) {
        String text = new String(head, StandardCharsets.UTF_8);
        return text.startsWith("WEBVTT") || text.startsWith("\uFEFFWEBVTT");
    }
}
