// Stand-in for the forked ExoPlayer: base of the elementary-stream extractors; sniffs the first bytes, passes the data as samples unparsed.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;

public abstract class SyncWordExtractor implements Extractor {

    private static final int HEAD_SIZE = 9;

    private final String mimeType;
    private final String language;
    private final ParsableByteArray chunk = new ParsableByteArray(16 * 1024);
    private TrackOutput output;

    protected SyncWordExtractor(String mimeType, String language) {
        this.mimeType = mimeType;
        this.language = language;
    }

    /** Whether the first bytes of the stream, after any ID3 tag, start this format. */
    protected abstract boolean matches(byte[] head);

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] head = new byte[HEAD_SIZE];
        if (!input.peekFully(head, 0, HEAD_SIZE, true)) {
            return false;
        }
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            byte[] sizeBytes = new byte[1];
            input.peekFully(sizeBytes, 0, 1);
            int size = ((head[6] & 0x7F) << 21) | ((head[7] & 0x7F) << 14) | ((head[8] & 0x7F) << 7)
                    | (sizeBytes[0] & 0x7F);
            input.advancePeekPosition(size);
            if (!input.peekFully(head, 0, HEAD_SIZE, true)) {
                return false;
            }
        }
        return matches(head);
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output.track(0, MimeTypes.getTrackType(mimeType));
        this.output.format(Format.createSampleFormat("0", mimeType, language));
        output.endTracks();
        output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
        int read = input.read(chunk.data, 0, chunk.capacity());
        if (read < 0) {
            return RESULT_END_OF_INPUT;
        }
        chunk.reset(chunk.data, read);
        output.sampleData(chunk, read);
        // Each chunk becomes one key-frame sample at time 0, where ExoPlayer's AAC, AC-3, AC-4 and
        // MP3 extractors cut samples at frame boundaries with per-frame timestamps.
        output.sampleMetadata(0, C.BUFFER_FLAG_KEY_FRAME, read, 0);
        return RESULT_CONTINUE;
    }

    @Override
    public void seek(long position, long timeUs) {}

    @Override
    public void release() {}
}
