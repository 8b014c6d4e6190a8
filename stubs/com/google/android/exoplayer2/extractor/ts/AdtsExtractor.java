// Stand-in for the forked ExoPlayer: the ADTS AAC elementary stream extractor (sniffs the sync word; frames are not parsed).
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.SyncWordExtractor;
import com.google.android.exoplayer2.util.MimeTypes;

public final class AdtsExtractor extends SyncWordExtractor {

    public AdtsExtractor() {
        super(MimeTypes.AUDIO_AAC, null);
    }

    @Override
    protected boolean matches(byte[] head) {
        return (head[0] & 0xFF) == 0xFF && (head[1] & 0xF6) == 0xF0;
    }
}
