/*
 * Builds a 16-digit hex fingerprint of a file by memory-mapping two read-only windows of at most
 * 64 KiB and adding their long sums to the file length. Long additions wrap silently on overflow,
 * and %016x prints the result as zero-padded two's-complement hex.
 */
package com.drabelia.asyncsubtitles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;

public class OpenSubtitlesHasher {
    // Hash = file size + sum of the little-endian longs in the first and last 64 KiB
    public static String computeHash(File file) throws IOException {
        long fileSize = file.length();
        // For a 1000-byte file the chunk is 1000 bytes, so both windows cover the whole file and
        // its longs are summed twice.
        long chunkSize = Math.min(65536L, fileSize);
        FileInputStream inputStream = new FileInputStream(file);

        try {
            FileChannel channel = inputStream.getChannel();
            long head = computeHashForChunk(channel.map(FileChannel.MapMode.READ_ONLY, 0L, chunkSize));
            long tail = computeHashForChunk(channel.map(FileChannel.MapMode.READ_ONLY, Math.max(fileSize - chunkSize, 0L), chunkSize));
            return String.format("%016x", fileSize + head + tail);
        } finally {
            // Closing in finally releases the file handle even when mapping throws.
            inputStream.close();
        }
    }

    private static long computeHashForChunk(ByteBuffer buffer) {
        // asLongBuffer drops a trailing remainder under 8 bytes, so for a 1003-byte chunk 125
        // longs are summed and 3 bytes are ignored.
        LongBuffer longBuffer = buffer.order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
        long hash = 0L;

        while (longBuffer.hasRemaining()) {
            hash += longBuffer.get();
        }
        return hash;
    }
}
