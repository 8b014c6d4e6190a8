// Stand-in for the forked ExoPlayer: a byte array read big-endian from a position up to a limit.
package com.google.android.exoplayer2.util;

import java.nio.charset.Charset;

public final class ParsableByteArray {

    public byte[] data;
    private int position;
    private int limit;

    public ParsableByteArray() {
        data = Util.EMPTY_BYTE_ARRAY;
    }

    public ParsableByteArray(int limit) {
        this(new byte[limit], limit);
    }

    public ParsableByteArray(byte[] data) {
        this(data, data.length);
    }

    public ParsableByteArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /** Empties the array: position and limit 0, same backing bytes. */
    public void reset() {
        position = 0;
        limit = 0;
    }

    /** Position 0 and the given limit, growing the backing array when it is too small. */
    public void reset(int limit) {
        reset(capacity() < limit ? new byte[limit] : data, limit);
    }

    public void reset(byte[] data) {
        reset(data, data.length);
    }

    public void reset(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        position = 0;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int limit() {
        return limit;
    }

    public void setLimit(int limit) {
        Assertions.checkArgument(limit >= 0 && limit <= data.length);
        this.limit = limit;
    }

    public int getPosition() {
        return position;
    }

    public int capacity() {
        return data.length;
    }

    public void setPosition(int position) {
        Assertions.checkArgument(position >= 0 && position <= limit);
        this.position = position;
    }

    public void skipBytes(int bytes) {
        setPosition(position + bytes);
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    /** Copies the next bytes to the start of the bit array's data and rewinds it to bit 0. */
    public void readBytes(ParsableBitArray bitArray, int length) {
        readBytes(bitArray.data, 0, length);
        bitArray.setPosition(0);
    }

    public int peekUnsignedByte() {
        return data[position] & 0xFF;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public short readShort() {
        return (short) readUnsignedShort();
    }

    public int readInt() {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public long readUnsignedInt() {
        return readInt() & 0xFFFFFFFFL;
    }

    public String readString(int length) {
        return readString(length, Charset.forName("UTF-8"));
    }

    public String readString(int length, Charset charset) {
        String result = new String(data, position, length, charset);
        position += length;
        return result;
    }
}
