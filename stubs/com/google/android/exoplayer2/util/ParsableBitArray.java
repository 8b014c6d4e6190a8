// Stand-in for the forked ExoPlayer: reads bit fields MSB first from a byte array.
package com.google.android.exoplayer2.util;

public final class ParsableBitArray {

    public byte[] data;
    private int bitPosition;

    public ParsableBitArray() {
        this(Util.EMPTY_BYTE_ARRAY);
    }

    public ParsableBitArray(byte[] data) {
        this.data = data;
    }

    public void reset(byte[] data) {
        this.data = data;
        bitPosition = 0;
    }

    public int getPosition() {
        return bitPosition;
    }

    /** Sets the read position in bits from the start of the data. */
    public void setPosition(int position) {
        bitPosition = position;
    }

    public void skipBits(int numBits) {
        bitPosition += numBits;
    }

    public void skipBytes(int numBytes) {
        bitPosition += numBytes * 8;
    }

    public boolean readBit() {
        return readBits(1) == 1;
    }

    public int readBits(int numBits) {
        return (int) readBitsToLong(numBits);
    }

    public long readBitsToLong(int numBits) {
        long value = 0;
        for (int i = 0; i < numBits; i++, bitPosition++) {
            int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
            value = (value << 1) | bit;
        }
        return value;
    }

    /** Reads an unsigned Exp-Golomb code (ue(v) of H.264). */
    public int readUnsignedExpGolomb() {
        int leadingZeros = 0;
        while (!readBit()) {
            leadingZeros++;
        }
        return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
    }

    /** Reads a signed Exp-Golomb code (se(v) of H.264). */
    public int readSignedExpGolomb() {
        int code = readUnsignedExpGolomb();
        return (code % 2 == 0 ? -1 : 1) * ((code + 1) / 2);
    }
}
