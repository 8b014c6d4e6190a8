// Stand-in for the forked ExoPlayer: the MPEG audio extractor (sniffs the frame sync; frames are not parsed).
package com.google.android.exoplayer2.extractor.mp3;

import com.google.android.exoplayer2.extractor.SyncWordExtractor;
import com.google.android.exoplayer2.util.MimeTypes;

public final class Mp3Extractor extends SyncWordExtractor {

    public Mp3Extractor(int flags, long forcedFirstSampleTimestampUs) {
        super(MimeTypes.AUDIO_MPEG, null);
    }

    /** An MPEG audio frame header: 11 sync bits and a layer other than the reserved one. */
    @Override
    protected boolean matches(byte[] head) {
        return (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0 && (head[1] & 0x06) != 0;
    }
}
