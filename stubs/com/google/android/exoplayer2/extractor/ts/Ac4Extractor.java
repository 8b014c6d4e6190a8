// Stand-in for the forked ExoPlayer: the AC-4 elementary stream extractor (sniffs the sync word; frames are not parsed).
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.SyncWordExtractor;
import com.google.android.exoplayer2.util.MimeTypes;

public final class Ac4Extractor extends SyncWordExtractor {

    public Ac4Extractor() {
        super(MimeTypes.AUDIO_AC4, null);
    }

    @Override
    protected boolean matches(byte[] head) {
        return (head[0] & 0xFF) == 0xAC && ((head[1] & 0xFF) == 0x40 || (head[1] & 0xFF) == 0x41);
    }
}
