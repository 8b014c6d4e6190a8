// Stand-in for the forked ExoPlayer: gives each PES packet to its track as one sample, without parsing the codec.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;

class SampleReader implements ElementaryStreamReader {

    private final String mimeType;
    private final String language;
    private TrackOutput output;
    private long sampleTimeUs = C.TIME_UNSET;
    private int sampleFlags;
    private int sampleSize;

    SampleReader(String mimeType, String language) {
        this.mimeType = mimeType;
        this.language = language;
    }

    @Override
    public void seek() {
        sampleSize = 0;
        sampleTimeUs = C.TIME_UNSET;
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
        idGenerator.generateNewId();
        output = extractorOutput.track(idGenerator.getTrackId(), MimeTypes.getTrackType(mimeType));
        output.format(Format.createSampleFormat(idGenerator.getFormatId(), mimeType, language));
    }

    @Override
    public void packetStarted(long pesTimeUs, int flags) {
        sampleTimeUs = pesTimeUs;
        // Key frames follow only the random access indicator here, where ExoPlayer's audio readers
        // flag every frame as a key frame and its video readers use picture types.
        sampleFlags = (flags & TsPayloadReader.FLAG_RANDOM_ACCESS_INDICATOR) != 0 ? C.BUFFER_FLAG_KEY_FRAME : 0;
        sampleSize = 0;
    }

    @Override
    public void consume(ParsableByteArray data) {
        int length = data.bytesLeft();
        output.sampleData(data, length);
        sampleSize += length;
    }

    @Override
    public void packetFinished() {
        if (sampleSize > 0 && sampleTimeUs != C.TIME_UNSET) {
            output.sampleMetadata(sampleTimeUs, sampleFlags, sampleSize, 0);
        }
        sampleSize = 0;
    }
}
