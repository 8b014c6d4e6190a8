// Stand-in for the forked ExoPlayer: the AC-3 elementary stream extractor (sniffs the sync word; frames are not parsed).
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.SyncWordExtractor;
import com.google.android.exoplayer2.util.MimeTypes;

public final class Ac3Extractor extends SyncWordExtractor {

    public Ac3Extractor() {
        super(MimeTypes.AUDIO_AC3, null);
    }

    @Override
    protected boolean matches(byte[] head) {
        return (head[0] & 0xFF) == 0x0B && (head[1] & 0xFF) == 0x77;
    }
}
