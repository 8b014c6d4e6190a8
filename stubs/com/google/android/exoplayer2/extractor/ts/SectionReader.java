// Stand-in for the forked ExoPlayer: joins PSI sections across TS packets and drops those with a bad CRC-32.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.util.Arrays;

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
        boolean payloadUnitStart = (flags & FLAG_PAYLOAD_UNIT_START_INDICATOR) != 0;
        int sectionStart = -1;
        if (payloadUnitStart) {
            int pointerField = data.readUnsignedByte();
            sectionStart = data.getPosition() + pointerField;
            if (sectionStart > data.limit()) {
                waitingForPayloadStart = true;
                return;
            }
        }
        if (waitingForPayloadStart || (payloadUnitStart && bytesRead == 0)) {
            if (!payloadUnitStart) {
                return;
            }
            waitingForPayloadStart = false;
            data.setPosition(sectionStart);
            bytesRead = 0;
        }
        while (data.bytesLeft() > 0) {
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
                    if (syntaxIndicator) {
                        if (crc32(section.data, totalSectionLength) != 0) {
                            waitingForPayloadStart = true;
                            return;
                        }
                        section.reset(section.data, totalSectionLength - 4);
                    } else {
                        section.reset(section.data, totalSectionLength);
                    }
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
