/*
 * Picks an extractor for each HLS media segment and, for MPEG-TS segments, parses the stream while
 * copying each raw 188-byte packet into an optional RecordSink. The choice is made first from the
 * segment URI suffix or the WebVTT MIME type, then confirmed by sniffing, with a fixed chain of
 * fallback extractors tried when sniffing fails. Unmatched URIs get an HlsChunkMedia, which reads
 * the PAT, then the first program's PMT, and hands elementary streams to ExoPlayer's default
 * payload readers. One ChunkTracker is shared by every HlsChunkMedia the factory builds, so a
 * segment whose start time was recently recorded is parsed again but not written to the sink
 * again. setSink must come before createExtractor, because each extractor keeps the sink it was
 * built with, and on an extractor init must precede read.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;
import com.google.android.exoplayer2.extractor.ts.Ac4Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.SectionPayloadReader;
import com.google.android.exoplayer2.extractor.ts.SectionReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader.TrackIdGenerator;
import com.google.android.exoplayer2.extractor.ts.TsUtil;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.WebvttExtractor;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.solvinia.mytvonline.exolib.source.RecordSink;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class SolviniaDataHlsExtractorFactory implements HlsExtractorFactory {

    public static final Logger logger = new Logger("SolviniaExo", "HlsDataExt");

    /**
     * Suffixes checked by chooseExtractor; the three PREFIX values are matched at a fixed distance
     * from the end of the name rather than with endsWith.
     */
    public static final String M4_FILE_EXTENSION_PREFIX = ".m4";
    public static final String MP4_FILE_EXTENSION_PREFIX = ".mp4";
    public static final String WEBVTT_FILE_EXTENSION = ".webvtt";
    public static final String VTT_FILE_EXTENSION = ".vtt";
    public static final String AAC_FILE_EXTENSION = ".aac";
    public static final String AC3_FILE_EXTENSION = ".ac3";
    public static final String EC3_FILE_EXTENSION = ".ec3";
    public static final String AC4_FILE_EXTENSION = ".ac4";
    public static final String MP3_FILE_EXTENSION = ".mp3";
    public static final String MP4_FILE_EXTENSION = ".mp4";
    public static final String CMF_FILE_EXTENSION_PREFIX = ".cmf";

    /**
     * Incremented each time chooseExtractor builds an HlsChunkMedia, giving each one a distinct id
     * for logging.
     */
    public int extractorCount;

    /**
     * Copied into each HlsChunkMedia at construction, so changing it later only affects extractors
     * created afterwards; null turns off all sink writes.
     */
    public RecordSink recordSink;
    /**
     * Shared by all HlsChunkMedia instances of this factory, which lets a new extractor see chunks
     * recorded by an earlier one.
     */
    public final ChunkTracker chunkTracker;
    /**
     * Last HlsChunkMedia that passed sniffing; passed as the previous extractor to the next one
     * built, where it is only used for logging.
     */
    public HlsChunkMedia mediaExtractor;

    public SolviniaDataHlsExtractorFactory() {
        chunkTracker = new ChunkTracker();
        extractorCount = 0;
    }

    /**
     * Runs one sniff and maps an EOFException (input shorter than the extractor needs to peek) to
     * "no match"; the finally block rewinds the peek position so the next candidate sniffs from
     * the same place.
     */
    public static boolean sniffExtractor(Extractor extractor, ExtractorInput input) throws InterruptedException, IOException {
        try {
            return extractor.sniff(input);
        } catch (EOFException e) {
            return  false;
        } finally {
            input.resetPeekPosition();
        }
    }

    @Override
    public Result createExtractor(
            Extractor previousExtractor, Uri uri, Format format, List<Format> muxedCaptionFormats,
            TimestampAdjuster timestampAdjuster, Map<String, List<String>> responseHeaders, ExtractorInput extractorInput
    ) throws InterruptedException, IOException {
        logger.i("Create Data Hls Extractor!! %s, - %s", uri.getLastPathSegment(), format.toString());

        // An HlsChunkMedia is reused for later segments of the same stream, which keeps its
        // PAT/PMT state, payload readers and open sink across chunks; instanceof also rules out
        // null here.
        if (previousExtractor != null && previousExtractor instanceof HlsChunkMedia) {
            logger.i("Reuse extractor");

            return createResult(previousExtractor);
        }

        // May throw UnsupportedOperationException for fragmented MP4 segment names before any
        // sniffing happens.
        Extractor extractor = chooseExtractor(uri, format, timestampAdjuster);
        // Rewinds any peeking done before this factory was called so the sniff sees the segment
        // from its start.
        extractorInput.resetPeekPosition();
        if (sniffExtractor(extractor, extractorInput)) {
            // Only a TS extractor that sniffed successfully is remembered, so a failed guess never
            // becomes the previous extractor for the next one.
            if (extractor instanceof HlsChunkMedia) {
                mediaExtractor =  (HlsChunkMedia) extractor;
            }
            return createResult(extractor);
        }

        // Fallback order is WebVTT, ADTS, AC-3, AC-4, MP3; each is skipped if it is the type
        // already tried, and the first that sniffs wins.
        if (!(extractor instanceof WebvttExtractor)) {
            Extractor fallbackExtractor = new WebvttExtractor(format.language, timestampAdjuster);
            if (sniffExtractor(fallbackExtractor, extractorInput)) {
                return createResult(fallbackExtractor);
            }
        }

        if (!(extractor instanceof AdtsExtractor)) {
            Extractor fallbackExtractor = new AdtsExtractor();
            if (sniffExtractor(fallbackExtractor, extractorInput)) {
                return createResult(fallbackExtractor);
            }
        }

        if (!(extractor instanceof Ac3Extractor)) {
            Extractor fallbackExtractor = new Ac3Extractor();
            if (sniffExtractor(fallbackExtractor, extractorInput)) {
                return createResult(fallbackExtractor);
            }
        }

        if (!(extractor instanceof Ac4Extractor)) {
            Extractor fallbackExtractor = new Ac4Extractor();
            if (sniffExtractor(fallbackExtractor, extractorInput)) {
                return createResult(fallbackExtractor);
            }
        }

        if (!(extractor instanceof Mp3Extractor)) {
            Extractor fallbackExtractor = new Mp3Extractor(0, 0L);
            if (sniffExtractor(fallbackExtractor, extractorInput)) {
                return createResult(fallbackExtractor);
            }
        }
        // Nothing sniffed, so the originally chosen extractor is returned anyway and parsing
        // errors surface later when it reads.
        return createResult(extractor);
    }

    /**
     * Returns this factory so the call can be chained after the constructor.
     */
    public HlsExtractorFactory setSink(RecordSink sink) {
        this.recordSink = sink;
        return this;
    }

    /**
     * The ADTS, AC-3, AC-4 and MP3 extractors are flagged as packed audio; the last flag marks
     * HlsChunkMedia results, which is the same condition createExtractor uses to reuse a previous
     * extractor.
     */
    public final Result createResult(Extractor extractor) {
        boolean isPackedAudioExtractor = extractor instanceof AdtsExtractor
                || extractor instanceof Ac3Extractor
                || extractor instanceof Ac4Extractor
                || extractor instanceof Mp3Extractor;
        return new Result(extractor, isPackedAudioExtractor,  (extractor instanceof HlsChunkMedia));
    }

    public final Extractor chooseExtractor(Uri uri, Format format, TimestampAdjuster timestampAdjuster) {
        String lastPathSegment = uri.getLastPathSegment();
        // A URI with no path segment falls through every suffix test and gets an HlsChunkMedia.
        if (lastPathSegment == null) {
            lastPathSegment = "";
        }
        // WebVTT is tested first and also matches by the format's MIME type, so a subtitle
        // rendition is recognised even when its URI has no .vtt suffix.
        if (MimeTypes.TEXT_VTT.equals(format.sampleMimeType)
                || lastPathSegment.endsWith(WEBVTT_FILE_EXTENSION)
                || lastPathSegment.endsWith(VTT_FILE_EXTENSION)) {
            return new WebvttExtractor(format.language, timestampAdjuster);
        } else if (lastPathSegment.endsWith(AAC_FILE_EXTENSION)) {
            return new AdtsExtractor();
        } else if (lastPathSegment.endsWith(AC3_FILE_EXTENSION) || lastPathSegment.endsWith(EC3_FILE_EXTENSION)) {
            return new Ac3Extractor();
        } else if (lastPathSegment.endsWith(AC4_FILE_EXTENSION)) {
            return new Ac4Extractor();
        } else if (lastPathSegment.endsWith(MP3_FILE_EXTENSION)) {
            return new Mp3Extractor(0, 0L);
        } else if (lastPathSegment.endsWith(MP4_FILE_EXTENSION)
                || lastPathSegment.startsWith(M4_FILE_EXTENSION_PREFIX, lastPathSegment.length() - 4)
                || lastPathSegment.startsWith(MP4_FILE_EXTENSION_PREFIX, lastPathSegment.length() - 5)
                || lastPathSegment.startsWith(CMF_FILE_EXTENSION_PREFIX, lastPathSegment.length() - 5)) {
            // Reached for names ending in .mp4, or whose last four characters start with .m4 or
            // last five start with .mp4 or .cmf; for "seg.m4s" (length 7) the slice from 3 is
            // ".m4s", which matches; names too short for the offset make startsWith return false.
            throw new UnsupportedOperationException("Fragment Mp4 not support!");
        }

        // Default case; the counter is post-incremented, so the first extractor gets id 0.
        return new HlsChunkMedia(recordSink, timestampAdjuster, extractorCount++, mediaExtractor, chunkTracker);
    }

    /**
     * Remembers the start times of recently completed chunks so a chunk loaded again is not
     * recorded twice.
     */
    public class ChunkTracker {

        public Deque<Chunk> chunks;

        public ChunkTracker() {
            chunks = new ArrayDeque<>();
        }

        public void addChunk(long startTime, Uri uri, Format format) {
            // Drops the oldest entry once more than 8 are held, so the deque never grows past 9
            // entries.
            if (chunks.size() > 8) {
                chunks.remove();
            }

            chunks.add(new Chunk(startTime, uri, format));
        }

        /**
         * Linear scan over at most 9 entries; matching is by exact start time only.
         */
        public boolean hasChunk(long startTime) {
            Iterator<Chunk> iterator = chunks.iterator();
            while (iterator.hasNext()) {
                final Chunk chunk = iterator.next();
                if (chunk.startTime == startTime) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Only the start time is kept; the URI and format arguments are not stored.
         */
        public class Chunk {
            public final long startTime;
            public Chunk(long startTime, Uri uri, Format format) {
                this.startTime = startTime;
            }
        }
    }

    /**
     * MPEG-TS extractor that mirrors each complete packet to the record sink before demultiplexing
     * it into ExoPlayer tracks.
     */
    public class HlsChunkMedia implements Extractor {

        private static final int TS_PACKET_SIZE = 188;
        private static final int TS_MAX_PACKET_COUNT = 9;
        /**
         * 9 packets, 1692 bytes; read keeps at least one whole packet of free space by moving
         * unread bytes to the front.
         */
        private static final int BUFFER_SIZE = TS_PACKET_SIZE * TS_MAX_PACKET_COUNT;
        private static final int TS_SYNC_BYTE = 71; // ASCII 'G'.
        /**
         * The PAT is carried on PID 0; its reader is removed after the first PAT is parsed.
         */
        private static final int TS_PAT_PID = 0;

        public final ChunkTracker chunkTracker;
        public final RecordSink recordSink;
        public ExtractorOutput extractorOutput;
        public final int extractorId;
        /**
         * Staging buffer for sink writes, created in init with room for 9 packets and drained by
         * writeToSink.
         */
        public ByteBuffer outputBuffer;
        /**
         * Running total of the values returned by recordSink.writeSink.
         */
        public int sinkWrittenBytes;
        /**
         * Start time of the most recent updateInput call, used in log messages.
         */
        public long chunkTimeUs;
        /**
         * Start time added to the chunk tracker when the current chunk reaches end of input.
         */
        public long chunkStartTime;
        public DataSpec dataSpec;
        public Format format;
        /**
         * True while the current chunk is new to the tracker; writeToSink does nothing while it is
         * false.
         */
        public boolean chunkOpen;
        /**
         * Set when a new chunk starts, so the first write of that chunk flushes the staging buffer
         * and passes its start offset to the sink.
         */
        public boolean pendingFlush;

        public final ParsableByteArray tsBuffer;
        public final List<TimestampAdjuster> adjusters;
        public final TsPayloadReader.Factory payloadReaderFactory;
        public final SparseArray<TsPayloadReader> payloadReaders;
        public final SparseBooleanArray handledStreamTypes;
        public final SparseBooleanArray handledPids;


        /**
         * Bytes passed over while searching for a sync byte; reset when a whole packet is found
         * and by seek.
         */
        public int skippedBytes;
        public TsPayloadReader id3Reader;
        /**
         * Set once the first PMT has been handled; the next read then sends an unseekable seek map
         * exactly once.
         */
        public boolean tracksEnded;
        public boolean seekMapSent;
        /**
         * PCR PID from the last PMT parsed.
         */
        public int pcrPid;

        /**
         * Holds the generated packet written on a format change; release also passes it with
         * length 0 just to trigger a flush.
         */
        public byte[] packetBuffer = new byte[TS_PACKET_SIZE];

        public HlsChunkMedia(RecordSink recordSink, TimestampAdjuster timestampAdjuster, int id, HlsChunkMedia prev, ChunkTracker chunkTracker) {
            this.recordSink = recordSink;
            // Starts with limit 0, so the first read sees no buffered bytes and fills from the
            // input.
            tsBuffer = new ParsableByteArray(new byte[BUFFER_SIZE], 0);
            adjusters = Collections.singletonList(timestampAdjuster);
            payloadReaderFactory = new DefaultTsPayloadReaderFactory(17);
            payloadReaders = new SparseArray<>();
            handledStreamTypes = new SparseBooleanArray();
            handledPids = new SparseBooleanArray();
            extractorId = id;
            this.chunkTracker = chunkTracker;


            // Initialize the payload readers.
            SparseArray<TsPayloadReader> initialPayloadReaders = payloadReaderFactory.createInitialPayloadReaders();
            for (int i = 0; i < initialPayloadReaders.size(); i++) {
                payloadReaders.put(initialPayloadReaders.keyAt(i), initialPayloadReaders.valueAt(i));
            }
            // Put after the factory's initial readers, so this PAT reader replaces any reader the
            // factory placed on PID 0.
            payloadReaders.put(TS_PAT_PID, new SectionReader(new PatReader()));
            id3Reader = null;

            // The previous extractor is only logged; no state is copied from it.
            if (prev != null) {
                logger.d("last output to sink(%d)", prev.sinkWrittenBytes);
            }
        }

        @Override
        public void init(ExtractorOutput extractorOutput) {
            if (logger.isEnableD()) {
                logger.d("init HlsChunkMedia(%d, %d)", extractorId, chunkTimeUs);
            }

            // Same size as the TS read buffer, so writeToSink's flush threshold of two packets
            // leaves room for one more packet.
            final int capacity = TS_PACKET_SIZE * TS_MAX_PACKET_COUNT;
            outputBuffer = ByteBuffer.allocate(capacity);
            this.extractorOutput = extractorOutput;

            if (recordSink != null) {
                try {
                    // Failure to open the sink is printed and ignored; read still proceeds.
                    recordSink.openSink(0, 0, 0, 0);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
            // Sent from read rather than from the PMT reader, so the seek map follows endTracks.
            if (tracksEnded && !seekMapSent) {
                seekMapSent = true;
                extractorOutput.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
            }

            byte[] tsBufferData = tsBuffer.data;
            // When fewer than 188 bytes of space remain after the read position, unread bytes are
            // moved to index 0; e.g. position 1600 and limit 1650 copy 50 bytes and set the limit
            // to 50.
            if (BUFFER_SIZE - tsBuffer.getPosition() < TS_PACKET_SIZE) {
                int bytesLeft = tsBuffer.bytesLeft();
                if (bytesLeft > 0) {
                    System.arraycopy(tsBufferData, tsBuffer.getPosition(), tsBufferData, 0, bytesLeft);
                }
                tsBuffer.reset(tsBufferData, bytesLeft);
            }

            boolean readingPending = true;
            // Keeps reading until a whole packet is buffered or the input ends; each input.read
            // may return fewer bytes than asked.
            while (tsBuffer.bytesLeft() < TS_PACKET_SIZE) {
                int limit = tsBuffer.limit();
                int read = input.read(tsBufferData, limit, BUFFER_SIZE - limit);
                if (read == C.RESULT_END_OF_INPUT) {
                    readingPending = false;
                    break;
                }
                tsBuffer.setLimit(limit + read);
            }

            // At end of input any partial packet left in the buffer is not processed; an open
            // chunk is recorded in the tracker here, so only chunks read to the end count as seen.
            if (!readingPending) {

                if (logger.isEnableD()) {
                    logger.d("on Read End(%d, %d)", extractorId, chunkTimeUs);
                }

                if (chunkOpen) {
                    chunkTracker.addChunk(chunkStartTime, dataSpec.uri, format);
                }

                return RESULT_END_OF_INPUT;
            }

            final int limit = tsBuffer.limit();
            final int position = tsBuffer.getPosition();

            // findSyncBytePosition returns the limit when no sync byte is present, which makes the
            // packet-end test below fail.
            int endOfPacket = TsUtil.findSyncBytePosition(tsBuffer.data, position, limit);
            tsBuffer.setPosition(endOfPacket);
            endOfPacket += TS_PACKET_SIZE;
            // Bytes skipped before a packet that still doesn't fit are added up; more than 376
            // across calls without a complete packet aborts parsing.
            if (endOfPacket > limit) {
                skippedBytes += (tsBuffer.getPosition() - position);
                if (skippedBytes > TS_PACKET_SIZE * 2) {
                    throw new ParserException("Cannot find sync byte. Most likely not a Transport Stream.");
                }
            } else {
                skippedBytes = 0;
            }

            int score = 0;

            final int origLimit = tsBuffer.limit();
            // Incomplete packet: the position now sits on the sync byte, so the next read compacts
            // and tops up from there.
            if (endOfPacket > origLimit) {
                return RESULT_CONTINUE;
            }
            // The raw packet is mirrored to the sink before its header is checked, so packets
            // dropped below for errors or missing readers are still recorded.
            writeToSink(tsBuffer.data, tsBuffer.getPosition(), TS_PACKET_SIZE, false);

            // Big-endian 4 bytes; e.g. 0x47400010 gives PID (0x400010 & 0x1FFF00) >> 8 = 0,
            // payload_unit_start set, payload present and no adaptation field.
            int tsPacketHeader = tsBuffer.readInt();
            if ((tsPacketHeader & 0x800000) != 0) { // transport_error_indicator
                tsBuffer.setPosition(endOfPacket);
                return RESULT_CONTINUE;
            }
            boolean payloadUnitStartIndicator = (tsPacketHeader & 0x400000) != 0;
            int pid = (tsPacketHeader & 0x1FFF00) >> 8;
            boolean adaptationFieldExists = (tsPacketHeader & 0x20) != 0;
            boolean payloadExists = (tsPacketHeader & 0x10) != 0;

            // Packets for PIDs with no registered reader, such as unselected streams or a PMT
            // after the tracks ended, are skipped.
            TsPayloadReader payloadReader = payloadExists ? payloadReaders.get(pid) : null;
            // Skip to the next packet if there's no payload or no reader for this PID.
            if (payloadReader == null) {
                tsBuffer.setPosition(endOfPacket);
                return RESULT_CONTINUE;
            }

            // The length byte counts the flags byte, which is why length - 1 bytes are skipped
            // after reading both.
            if (adaptationFieldExists) {
                int adaptationFieldSize = tsBuffer.readUnsignedByte();
                if ((tsBuffer.readUnsignedByte() & 0x40) != 0) { // random_access_indicator
                    score |= TsPayloadReader.FLAG_RANDOM_ACCESS_INDICATOR;
                }
                tsBuffer.skipBytes(adaptationFieldSize - 1);
            }

            // Caps the readable range at this packet so the payload reader cannot consume bytes of
            // the next packet.
            tsBuffer.setLimit(endOfPacket);

            // This is the beginning of a payload.
            if (payloadUnitStartIndicator) {
                score |= TsPayloadReader.FLAG_PAYLOAD_UNIT_START_INDICATOR;
            }

            payloadReader.consume(tsBuffer, score);

            // Restores the full buffered range and moves past the packet whether or not the reader
            // consumed all of it.
            tsBuffer.setLimit(limit);
            tsBuffer.setPosition(endOfPacket);

            return RESULT_CONTINUE;
        }

        @Override
        public void seek(long position, long timeUs) {
            // Only the sync-loss counter is reset here.
            skippedBytes = 0;
        }

        @Override
        public void release() {
            if (logger.isEnableD()) {
                logger.d("release HlsChunkMedia (%d, %d)", extractorId, chunkTimeUs);
            }
            // Bytes still staged in outputBuffer are pushed by a zero-length write with flush set,
            // which writeToSink only performs while a chunk is open and a sink exists.
            if (outputBuffer != null && outputBuffer.position() > 0) {
                try {
                    writeToSink(packetBuffer, 0, 0, true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
            final byte[] scratch = tsBuffer.data;
            // Uses the TS buffer as scratch; peeking 376 bytes throws EOFException on shorter
            // input, which sniffExtractor reports as no match.
            input.peekFully(scratch, 0, TS_PACKET_SIZE * 2);
            for (int i = 0; i < TS_PACKET_SIZE; i++) {
                // A match needs sync bytes at both offset i and i + 188; on a match the input is
                // advanced by i so reading starts on the sync byte.
                if (scratch[i] != TS_SYNC_BYTE || scratch[i + TS_PACKET_SIZE] != TS_SYNC_BYTE) {
                    // Not the start of a sync sequence.
                    continue;
                }

                // We have found two consecutive sync bytes.
                input.skipFully(i);
                return true;
            }
            return false;
        }


        @Override
        public void updateInput(DataSpec dataSpec, long timeUs, Format format, TimestampAdjuster timestampAdjuster, DefaultExtractorInput inputSource) {
            // Called per chunk before it is read; the start time doubles as the chunk's key in the
            // tracker.
            this.chunkTimeUs = timeUs;
            logger.i("on updateInput(%d, %s, %s, %d)", timeUs, dataSpec.uri.getLastPathSegment(), format, timestampAdjuster.getLastAdjustedTimestampUs());

            // A start time already in the tracker marks a repeated chunk: it is parsed for
            // playback but nothing is written to the sink.
            if (chunkTracker.hasChunk(timeUs)) {
                chunkOpen = false;
            } else {
                chunkStartTime = timeUs;
                this.dataSpec = dataSpec;
                this.chunkOpen = true;
                // Makes the first packet written for this chunk flush immediately with its offset
                // in the staging buffer.
                pendingFlush = true;
                // Formats are compared by id only; the first chunk, or any format lacking an id,
                // counts as a change.
                boolean sameFormat = (this.format != null && format != null && this.format.id != null && this.format.id.equals(format.id));
                if (!sameFormat && recordSink != null) {
                    // Fills packetBuffer from the new format and writes it as one flushed packet
                    // ahead of the chunk's own packets.
                    FakeTsGenerator.create(packetBuffer, format);
                    try {
                        writeToSink(packetBuffer, 0, TS_PACKET_SIZE, true);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                }
                // Stored only for new chunks, so repeated chunks don't affect the next format
                // comparison.
                this.format = format;
            }
        }

        public final void writeToSink(byte[] src, int srcOffset, int length, boolean flush) throws IOException {
            // Writes are dropped entirely when the chunk is not open or there is no sink;
            // pendingFlush is then left unchanged.
            if (chunkOpen && recordSink != null) {

                // 1. Copy
                int beforePos = outputBuffer.position();
                // Records where this write starts, because a new chunk's first packet may land
                // after bytes staged from the previous chunk.
                outputBuffer.put(src, srcOffset, length);

                // Without flush flags the buffer drains when fewer than 376 bytes remain: from
                // empty, the eighth packet brings the position to 1504, leaves 188 free and
                // triggers the write.
                if (flush || pendingFlush || outputBuffer.remaining() < TS_PACKET_SIZE * 2) {
                    // prepare input
                    ((Buffer) outputBuffer).flip();

                    // Offset argument is 0 for a forced flush, the new chunk's start offset when
                    // pendingFlush is set, and -1 for an ordinary drain.
                    int result = recordSink.writeSink(outputBuffer, flush ? 0 : (pendingFlush ? beforePos : -1));

                    sinkWrittenBytes += result;
                    // prepare output
                    ((Buffer) outputBuffer).clear();
                }

                // Cleared after every write, so only the first write after a new chunk starts
                // carries the chunk offset.
                pendingFlush = false;
            }
        }


        /**
         * Parses the program association table and registers a PMT reader for the first program
         * that is not program 0.
         */
        public class PatReader implements SectionPayloadReader {
            public final ParsableBitArray patScratch;

            public PatReader() {
                patScratch = new ParsableBitArray(new byte[4]);
            }

            @Override
            public void init(
                    TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, TrackIdGenerator idGenerator) {
                // Do nothing.
            }

            @Override
            public void consume(ParsableByteArray sectionData) {
                int tableId = sectionData.readUnsignedByte();
                if (tableId != 0x00 /* program_association_section */) {
                    return;
                }

                // Seven bytes after the table id hold the section length, stream id, version and
                // section numbers.
                sectionData.skipBytes(7); // Remove the rest of the header.
                // Each program entry is 4 bytes: a 16-bit program number, 3 reserved bits and a
                // 13-bit PID.
                int programCount = sectionData.bytesLeft() / 4;
                for (int i = 0; i < programCount; i++) {
                    sectionData.readBytes(patScratch, 4);
                    int programNumber = patScratch.readBits(16);
                    patScratch.skipBits(3);
                    // Program number 0 carries a network PID, not a PMT, so the scan moves to the
                    // next entry.
                    if (programNumber == 0) {
                        patScratch.skipBits(13); // network_PID
                    } else {
                        int pid = patScratch.readBits(13);
                        // The loop stops at the first real program, so any later programs are not
                        // set up.
                        payloadReaders.put(pid, new SectionReader(new PmtReader(pid)));
                        break;
                    }
                }
                // Only the first program's PMT is read.
                payloadReaders.remove(TS_PAT_PID);
            }
        }

        /**
         * Parses a program map table, creates one payload reader per stream type, then ends track
         * setup for the extractor.
         */
        public class PmtReader implements SectionPayloadReader {
            public static final int TS_STREAM_TYPE_HDMV_DTS = 0x82;
            public static final int TS_STREAM_TYPE_DTS = 0x8A;
            public static final int TS_STREAM_TYPE_ID3 = 0x15;

            public static final int TS_STREAM_TYPE_H262 = 0x02;
            public static final int TS_STREAM_TYPE_H264 = 0x1B;
            public static final int TS_STREAM_TYPE_H265 = 0x24;
            public static final int TS_STREAM_TYPE_AAC_ADTS = 0x0F;
            public static final int TS_STREAM_TYPE_AAC_LATM = 0x11;
            public static final int TS_STREAM_TYPE_AC3 = 0x81;
            public static final int TS_STREAM_TYPE_E_AC3 = 0x87;
            public static final int TS_STREAM_TYPE_AC4 = 0xAC;
            public static final int TS_STREAM_TYPE_MPA = 0x03;
            public static final int TS_STREAM_TYPE_MPA_LSF = 0x04;
            public static final int TS_STREAM_TYPE_DVBSUBS = 0x59;
            public static final int TS_STREAM_TYPE_TTXSUBS = 0x56;
            public static final int TS_STREAM_TYPE_SPLICE_INFO = 0x86;
            public final int pmtPid;
            public final ParsableBitArray pmtScratch;
            public final SparseArray<TsPayloadReader> streamReaders;
            public final SparseIntArray streamPids;

            public PmtReader(int pmtPid) {
                this.pmtPid = pmtPid;
                pmtScratch = new ParsableBitArray(new byte[5]);
                streamReaders = new SparseArray<>();
                streamPids = new SparseIntArray();
            }
            @Override
            public void init(
                    TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                    TrackIdGenerator idGenerator) {
                // Do nothing.
            }

            @Override
            public void consume(ParsableByteArray sectionData) {
                int tableId = sectionData.readUnsignedByte();
                // Sections with a different table id are ignored and leave the reader registered
                // for the next section.
                if (tableId != 0x02 /* TS_PMT_TABLE_ID */) {
                    return;
                }

                TimestampAdjuster timestampAdjuster = adjusters.get(0);
                // Skips the section length, reads the program number, then skips version and
                // section-number bytes before the PCR PID field.
                sectionData.skipBytes(2);
                int programNumber = sectionData.readUnsignedShort();
                sectionData.skipBytes(3);
                sectionData.readBytes(pmtScratch, 2);
                pmtScratch.skipBits(3); // reserved.
                pcrPid = pmtScratch.readBits(13);
                sectionData.readBytes(pmtScratch, 2);
                pmtScratch.skipBits(4);

                int programInfoLength = pmtScratch.readBits(12);
                sectionData.skipBytes(programInfoLength);

                // One ID3 reader per extractor, created on the first PMT; its track id uses stream
                // type 21 even when no stream of that type is listed.
                if (id3Reader == null) {
                    // Set up an ID3 track regardless of whether there's a corresponding descriptor.
                    TsPayloadReader.EsInfo id3EsInfo =
                            new TsPayloadReader.EsInfo(
                                    TS_STREAM_TYPE_ID3, null, null, null, Util.EMPTY_BYTE_ARRAY);
                    id3Reader = payloadReaderFactory.createPayloadReader(TS_STREAM_TYPE_ID3, id3EsInfo);
                    id3Reader.init(
                            timestampAdjuster,
                            extractorOutput,
                            new TrackIdGenerator(programNumber, TS_STREAM_TYPE_ID3, 0x2000 ));
                }

                // Cleared per section, so only streams from this PMT are considered for
                // registration.
                streamReaders.clear();
                streamPids.clear();

                // Read program elements information.
                int remainingEntriesLength = sectionData.bytesLeft();
                // Each entry is 5 bytes plus its descriptor loop, which is why
                // remainingEntriesLength drops by esInfoLength + 5.
                while (remainingEntriesLength > 0) {
                    sectionData.readBytes(pmtScratch, 5);
                    int streamType = pmtScratch.readBits(8);
                    pmtScratch.skipBits(3); // reserved.
                    int elementaryPid = pmtScratch.readBits(13);
                    pmtScratch.skipBits(4); // reserved.
                    int esInfoLength = pmtScratch.readBits(12);
                    TsPayloadReader.EsInfo esInfo = readEsInfo(sectionData, esInfoLength);
                    // Private-data streams take their type from the descriptors, which is -1 if
                    // none of the known descriptors was found.
                    if (streamType == 0x06 /* PES_PRIVATE_DATA_STREAM_TYPE */) {
                        streamType = esInfo.streamType;
                    }

                    remainingEntriesLength -= esInfoLength + 5;

                    int trackId = streamType;
                    // A type registered by an earlier PMT is skipped, so a later PMT cannot move
                    // that type to another PID.
                    if (handledStreamTypes.get(trackId)) {
                        continue;
                    }

                    // The factory may return null for an unsupported type; 0x2000 is one above the
                    // largest 13-bit PID, so the first PID seen for a type always wins the
                    // comparison.
                    TsPayloadReader payloadReader =
                            trackId == TS_STREAM_TYPE_ID3
                                    ? id3Reader
                                    : payloadReaderFactory.createPayloadReader(trackId, esInfo);
                    // Keep the elementary stream with the lowest PID for each stream type.
                    if (elementaryPid < streamPids.get(trackId, 0x2000)) {
                        streamPids.put(trackId, elementaryPid);
                        streamReaders.put(trackId, payloadReader);
                    }
                }

                // Keys are stream types and values are PIDs; the type is marked handled even when
                // its reader is null.
                int pidCount = streamPids.size();
                for (int i = 0; i < pidCount; i++) {
                    int handledPid = streamPids.keyAt(i);
                    int pid = streamPids.valueAt(i);
                    handledStreamTypes.put(handledPid, true);
                    handledPids.put(pid, true);
                    TsPayloadReader payloadReader = streamReaders.valueAt(i);
                    if (payloadReader != null) {
                        // The ID3 reader was initialised when it was created, so initialising it
                        // again is avoided.
                        if (payloadReader != id3Reader) {
                            payloadReader.init(
                                    timestampAdjuster,
                                    extractorOutput,
                                    new TrackIdGenerator(programNumber, handledPid, 0x2000));
                        }
                        payloadReaders.put(pid, payloadReader);
                    }
                }

                // Runs once per extractor: the PMT reader is unregistered and endTracks is called,
                // so later PMTs are not read.
                if (!tracksEnded) {
                    payloadReaders.remove(pmtPid);
                    extractorOutput.endTracks();
                    tracksEnded = true;
                }
            }

            /**
             * Walks the descriptor loop of one stream entry, deriving a stream type, language and
             * subtitle details, and returns them with a copy of the raw descriptor bytes.
             */
            private TsPayloadReader.EsInfo readEsInfo(ParsableByteArray data, int length) {
                int descriptorsStartPosition = data.getPosition();
                int descriptorsEndPosition = descriptorsStartPosition + length;
                int streamType = -1;
                String language = null;
                List<TsPayloadReader.DvbSubtitleInfo> dvbSubtitleInfos = null;
                List<TsPayloadReader.TtxSubtitleInfo> ttxSubtitleInfos = null;
                // Each descriptor is a tag byte, a length byte and that many bytes; when several
                // known tags appear, the last one sets the stream type.
                while (data.getPosition() < descriptorsEndPosition) {
                    int descriptorTag = data.readUnsignedByte();
                    int descriptorLength = data.readUnsignedByte();
                    int positionOfNextDescriptor = data.getPosition() + descriptorLength;
                    if (descriptorTag == 0x05) { // registration_descriptor
                        long formatIdentifier = data.readUnsignedInt();
                        if (formatIdentifier == 1094921523L) { // "AC-3"
                            streamType = TS_STREAM_TYPE_AC3;
                        } else if (formatIdentifier == 1161904947L) { // "EAC3"
                            streamType = TS_STREAM_TYPE_E_AC3;
                        } else if (formatIdentifier == 1094921524L) { // "AC-4"
                            streamType = TS_STREAM_TYPE_AC4;
                        } else if (formatIdentifier == 1212503619L) { // "HEVC"
                            streamType = TS_STREAM_TYPE_H265;
                        }
                    } else if (descriptorTag == 0x6A) { // AC-3_descriptor in DVB (ETSI EN 300 468)
                        streamType = TS_STREAM_TYPE_AC3;
                    } else if (descriptorTag == 0x7A) { // enhanced_AC-3_descriptor in DVB (ETSI EN 300 468)
                        streamType = TS_STREAM_TYPE_E_AC3;
                    } else if (descriptorTag == 0x7F) { // extension_descriptor
                        int extensionDescriptorTag = data.readUnsignedByte();
                        if (extensionDescriptorTag == 0x15) {
                            streamType = TS_STREAM_TYPE_AC4;
                        }
                    } else if (descriptorTag == 0x7B) { // DTS_descriptor in DVB (ETSI EN 300 468)
                        streamType = TS_STREAM_TYPE_DTS;
                    } else if (descriptorTag == 0x0A) { // ISO_639_language_descriptor
                        // A three-character code with surrounding spaces trimmed.
                        language = data.readString(3).trim();
                    } else if (descriptorTag == 0x59) { // subtitling_descriptor
                        // Each subtitling entry is 8 bytes: language, type byte and 4 bytes of
                        // initialisation data.
                        dvbSubtitleInfos = new ArrayList<>();
                        while (data.getPosition() < positionOfNextDescriptor) {
                            String dvbLanguage = data.readString(3).trim();
                            int dvbSubtitlingType = data.readUnsignedByte();
                            byte[] initializationData = new byte[4];
                            data.readBytes(initializationData, 0, 4);
                            dvbSubtitleInfos.add(
                                    new TsPayloadReader.DvbSubtitleInfo(dvbLanguage, dvbSubtitlingType, initializationData));
                        }
                        streamType = TS_STREAM_TYPE_DVBSUBS;
                    } else if (descriptorTag == 0x56) { // teletext descriptor
                        // Each teletext entry is 5 bytes: language, type byte and page byte.
                        ttxSubtitleInfos = new ArrayList<>();
                        while (data.getPosition() < positionOfNextDescriptor) {
                            String ttxLanguage = data.readString(3).trim();
                            int ttxType = data.readUnsignedByte();
                            int ttxPageNumber = data.readUnsignedByte();
                            byte[] initializationData = new byte[2];
                            // Only entries whose type, masked to its top five bits, equals 16 are
                            // kept; they store the low three type bits and the page byte.
                            if ((ttxType & 248) == 16) {
                                initializationData[0] = (byte)(ttxType & 7);
                                initializationData[1] = (byte)(ttxPageNumber & 255);
                                ttxSubtitleInfos.add(
                                        new TsPayloadReader.TtxSubtitleInfo(ttxLanguage, 2, initializationData));
                            }
                        }
                        streamType = TS_STREAM_TYPE_TTXSUBS;
                    }

                    // Jumps to the next descriptor however much of this one was parsed, so unknown
                    // tags are skipped by their length.
                    data.skipBytes(positionOfNextDescriptor - data.getPosition());
                }

                // Forces the position to the end of the loop, leaving sectionData at the next
                // stream entry.
                data.setPosition(descriptorsEndPosition);

                // streamType is -1 when no known descriptor was found; the caller only uses it for
                // private-data streams.
                return new TsPayloadReader.EsInfo(streamType, language, dvbSubtitleInfos, ttxSubtitleInfos, Arrays.copyOfRange(data.data, descriptorsStartPosition, descriptorsEndPosition));
            }

        }
    }
}
