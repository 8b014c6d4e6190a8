// Stand-in for the forked ExoPlayer: parses PES headers (PTS) and hands the packet data to an elementary stream reader.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

public final class PesReader implements TsPayloadReader {

    private static final int STATE_FINDING_HEADER = 0;
    private static final int STATE_READING_HEADER = 1;
    private static final int STATE_READING_HEADER_EXTENSION = 2;
    private static final int STATE_READING_BODY = 3;
    private static final int HEADER_SIZE = 9;

    private final ElementaryStreamReader reader;
    private final byte[] header = new byte[HEADER_SIZE];
    private final byte[] extension = new byte[255];
    private TimestampAdjuster timestampAdjuster;
    private int state = STATE_FINDING_HEADER;
    private int bytesRead;
    private int extensionLength;
    private int payloadRemaining;
    private boolean ptsFlag;

    public PesReader(ElementaryStreamReader reader) {
        this.reader = reader;
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
            TrackIdGenerator idGenerator) {
        this.timestampAdjuster = timestampAdjuster;
        reader.createTracks(extractorOutput, idGenerator);
    }

    @Override
    public void seek() {
        state = STATE_FINDING_HEADER;
        bytesRead = 0;
        reader.seek();
    }

    @Override
    public void consume(ParsableByteArray data, int flags) throws ParserException {
        if ((flags & FLAG_PAYLOAD_UNIT_START_INDICATOR) != 0) {
            if (state == STATE_READING_BODY) {
                reader.packetFinished();
            }
            state = STATE_READING_HEADER;
            bytesRead = 0;
        }
        while (data.bytesLeft() > 0) {
            switch (state) {
                case STATE_FINDING_HEADER:
                    data.skipBytes(data.bytesLeft());
                    break;
                case STATE_READING_HEADER:
                    if (fill(data, header, HEADER_SIZE)) {
                        if (header[0] != 0 || header[1] != 0 || header[2] != 1) {
                            state = STATE_FINDING_HEADER;
                            break;
                        }
                        int packetLength = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                        ptsFlag = (header[7] & 0x80) != 0;
                        extensionLength = header[8] & 0xFF;
                        payloadRemaining = packetLength == 0 ? C.LENGTH_UNSET : packetLength - 3 - extensionLength;
                        state = STATE_READING_HEADER_EXTENSION;
                        bytesRead = 0;
                    }
                    break;
                case STATE_READING_HEADER_EXTENSION:
                    if (fill(data, extension, extensionLength)) {
                        long timeUs = C.TIME_UNSET;
                        // Only the PTS is read and any DTS is ignored, where ExoPlayer's PesReader
                        // passes the first DTS after a seek to the timestamp adjuster before
                        // adjusting the PTS.
                        if (ptsFlag && extensionLength >= 5) {
                            long pts = ((long) (extension[0] & 0x0E) << 29) | ((extension[1] & 0xFF) << 22)
                                    | ((extension[2] & 0xFE) << 14) | ((extension[3] & 0xFF) << 7)
                                    | ((extension[4] & 0xFE) >> 1);
                            timeUs = timestampAdjuster.adjustTsTimestamp(pts);
                        }
                        reader.packetStarted(timeUs, flags);
                        state = STATE_READING_BODY;
                        bytesRead = 0;
                    }
                    break;
                default: // STATE_READING_BODY
                    int available = data.bytesLeft();
                    int length = payloadRemaining == C.LENGTH_UNSET ? available : Math.min(available, payloadRemaining);
                    int limit = data.limit();
                    data.setLimit(data.getPosition() + length);
                    reader.consume(data);
                    data.setLimit(limit);
                    if (payloadRemaining != C.LENGTH_UNSET) {
                        payloadRemaining -= length;
                        if (payloadRemaining == 0) {
                            reader.packetFinished();
                            state = STATE_READING_HEADER;
                            bytesRead = 0;
                        }
                    }
                    break;
            }
        }
    }

    /** Copies into target until it holds targetLength bytes; true once it does. */
    private boolean fill(ParsableByteArray data, byte[] target, int targetLength) {
        int count = Math.min(data.bytesLeft(), targetLength - bytesRead);
        data.readBytes(target, bytesRead, count);
        bytesRead += count;
        return bytesRead == targetLength;
    }
}
