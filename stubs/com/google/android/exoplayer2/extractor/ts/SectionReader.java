// Stand-in for the forked ExoPlayer: joins PSI sections across TS packets and drops those with a bad CRC-32.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.util.Arrays;

/**
 * Keeps one partly read section and its byte count across packets. init and seek make it wait for
 * the next payload unit start. A 0xFF stuffing byte where a section would begin, or a section that
 * fails its CRC, does the same and drops the rest of that packet.
 */
public final class SectionReader implements TsPayloadReader {

    private static final int HEADER_SIZE = 3;

    private final SectionPayloadReader reader;
    private final ParsableByteArray section = new ParsableByteArray(32);
    private int totalSectionLength;
    private int bytesRead;
    private boolean waitingForPayloadStart = true;

    public SectionReader(SectionPayloadReader reader) {
        this.reader = reader;
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
            TrackIdGenerator idGenerator) {
        reader.init(timestampAdjuster, extractorOutput, idGenerator);
        waitingForPayloadStart = true;
    }

    @Override
    public void seek() {
        waitingForPayloadStart = true;
    }

    @Override
    public void consume(ParsableByteArray data, int flags) {
        if ((flags & FLAG_PAYLOAD_UNIT_START_INDICATOR) != 0) {
            int sectionStart = data.readUnsignedByte() + data.getPosition();
            if (sectionStart > data.limit()) {
                waitingForPayloadStart = true;
                return;
            }
            // The bytes before the pointed-to start end the section in progress.
            if (!waitingForPayloadStart && bytesRead > 0) {
                int limit = data.limit();
                data.setLimit(sectionStart);
                readSections(data);
                data.setLimit(limit);
            }
            data.setPosition(sectionStart);
            bytesRead = 0;
            waitingForPayloadStart = false;
        } else if (waitingForPayloadStart) {
            return;
        }
        readSections(data);
    }

    private void readSections(ParsableByteArray data) {
        while (data.bytesLeft() > 0 && !waitingForPayloadStart) {
            if (bytesRead < HEADER_SIZE) {
                if (bytesRead == 0 && data.peekUnsignedByte() == 0xFF) {
                    // Stuffing: no more sections in this packet.
                    waitingForPayloadStart = true;
                    return;
                }
                int count = Math.min(data.bytesLeft(), HEADER_SIZE - bytesRead);
                data.readBytes(section.data, bytesRead, count);
                bytesRead += count;
                if (bytesRead == HEADER_SIZE) {
                    totalSectionLength =
                            (((section.data[1] & 0x0F) << 8) | (section.data[2] & 0xFF)) + HEADER_SIZE;
                    if (section.capacity() < totalSectionLength) {
                        section.reset(Arrays.copyOf(section.data, totalSectionLength), 0);
                    }
                }
            } else {
                int count = Math.min(data.bytesLeft(), totalSectionLength - bytesRead);
                data.readBytes(section.data, bytesRead, count);
                bytesRead += count;
                if (bytesRead == totalSectionLength) {
                    bytesRead = 0;
                    boolean syntaxIndicator = (section.data[1] & 0x80) != 0;
                    if (syntaxIndicator && crc32(section.data, totalSectionLength) != 0) {
                        // A damaged section is dropped with the rest of the packet.
                        waitingForPayloadStart = true;
                        return;
                    }
                    section.reset(section.data, syntaxIndicator ? totalSectionLength - 4 : totalSectionLength);
                    reader.consume(section);
                }
            }
        }
    }

    /** CRC-32/MPEG-2 (polynomial 0x04C11DB7, MSB first); 0 over a section with its own CRC. */
    private static int crc32(byte[] data, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}
