/*
 * Demultiplexes an MPEG transport stream into elementary streams for an ExoPlayer pipeline. sniff
 * aligns the input on three consecutive sync bytes. init starts the SI monitor, whose SiListener
 * builds one payload reader per PMT entry and ends the track list. read then pulls packets into a
 * 480-packet buffer and hands each payload to the reader stored for its PID. The payloadReaders
 * map and the lock are passed to both monitors. init must run before read, because readers and
 * listener callbacks write to the saved output. Factory builds one configured extractor per call.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.H262Reader;
import com.google.android.exoplayer2.extractor.ts.H264Reader;
import com.google.android.exoplayer2.extractor.ts.H265Reader;
import com.google.android.exoplayer2.extractor.ts.PesReader;
import com.google.android.exoplayer2.extractor.ts.SeiReader;
import com.google.android.exoplayer2.extractor.ts.TsBinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ts.TsDurationReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.extractor.ts.TsUtil;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import tv.solvinia.mytvonline.exolib.Dtv;
import tv.solvinia.mytvonline.exolib.util.CloseableLock;
import tv.solvinia.mytvonline.exolib.util.Logger;

public final class MultiProgramTsExtractor implements Extractor {
    public static final Logger logger = new Logger("ExampleExo", "Extractor", true, 3);
    /**
     * Shared default factory; its settings are public and mutable, so changes carry over into
     * every later createExtractors call.
     */
    public static final Factory FACTORY = new Factory();

    public static final int MODE_MULTI_PMT = 0;
    public static final int MODE_SINGLE_PMT = 1;

    /**
     * MODE_HLS skips duration reading, continuity checks and the initial rewind, and seek asserts
     * it is not in use; both SINGLE_PMT and HLS get an immutable one-element adjuster list.
     */
    public static final int MODE_HLS = 2;
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {}

    /**
     * The read buffer holds 480 packets, i.e. 480 * 188 = 90240 bytes.
     */
    public static final int TS_PACKET_SIZE = 188;

    /**
     * Marks that no program is chosen; setProgramSelectionStreamType resets the factory's program
     * number to it.
     */
    public static final int PROG_NUMBER_UNSET = 65535;
    public static final int TS_STREAM_TYPE_H262 = 2;
    public static final int TS_STREAM_TYPE_HDMV_DTS = 130;
    public static final int TS_STREAM_TYPE_DVBSUBS = 89;
    public static final int TS_STREAM_TYPE_TTXSUBS = 86;
    public static final int TS_STREAM_TYPE_MPA = 3;
    public static final int TS_STREAM_TYPE_MPA_LSF = 4;
    public static final int TS_STREAM_TYPE_AC4 = 172; //0xAC
    public static final int TS_STREAM_TYPE_AC3 = 129;
    public static final int TS_STREAM_TYPE_E_AC3 = 135;
    public static final int TS_STREAM_TYPE_DTS = 138;
    public static final int TS_STREAM_TYPE_SPLICE_INFO = 134;

    public static final int TS_STREAM_TYPE_ID3 = 21;
    public static final int TS_STREAM_TYPE_AAC_LATM = 17;
    public static final int TS_STREAM_TYPE_AAC_ADTS = 15;
    public static final int TS_STREAM_TYPE_H265 = 36;
    public static final int TS_STREAM_TYPE_H264 = 27;

    public static final int TS_SYNC_BYTE = 0x47;

    // PMT versions are 5 bits wide, so 32 marks a version that has not been set.
    private static final int PMT_VERSION_UNSET = 32;

    public final TsPayloadReader.Factory payloadReaderFactory;
    public final int mode;
    /**
     * Only the first adjuster is ever handed to payload readers, both in init and in onUpdateEs.
     */
    public final List<TimestampAdjuster> timestampAdjusters;
    public final ParsableByteArray buffer;
    /**
     * Keyed by PID; read drops any packet whose PID has no entry here.
     */
    public final SparseArray<TsPayloadReader> payloadReaders;
    /**
     * Last 4-bit continuity counter seen per PID, used to spot duplicate and missing packets.
     */
    public final SparseIntArray continuityCounters;
    public final TsDurationReader durationReader;

    /**
     * Stays null unless the duration reader produced a known duration when the seek map was sent.
     */
    public TsBinarySearchSeeker seeker;

    /**
     * Holds -1 until the first PMT arrives; it is passed to the duration reader and the seeker.
     */
    public int pcrPid;
    /**
     * Compared with each PMT's version in onUpdateEs; the factory may preset it so that init
     * builds readers before any PMT is seen.
     */
    public int pmtVersion;
    /**
     * Bytes discarded while hunting for a sync byte, summed across calls and cleared once a full
     * packet is found.
     */
    public int skippedBytes;

    /**
     * Set once by the listener after endTracks; until then read skips duration reading, seek-map
     * setup and pending seeks.
     */
    public boolean tracksReady;

    public boolean seekMapSent;

    /**
     * Requests a rewind to the start after tracks first become ready, so packets passed over
     * before that are read again.
     */
    public boolean seekPending;

    public ExtractorOutput output;

    // Stream type of each ES pid added from the PMT, keyed by pid.
    public SparseArray<Integer> esPids;

    /**
     * Held while readers are removed in onUpdateEs; the same lock is given to both monitors.
     */
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Each pair is (stream type, PID), read in init as first and second.
     */
    public Pair<Integer, Integer>[] preEsInfo;

    public MultiProgramTsExtractor() {
        this(0);
    }

    public MultiProgramTsExtractor(int defaultTsPayloadReaderFlags) {
        this(MODE_SINGLE_PMT, defaultTsPayloadReaderFlags, PROG_NUMBER_UNSET, new Dtv.Uri());
    }

    /**
     * @param mode Mode for the extractor. Supported modes are: {@link #MODE_MULTI_PMT},
     *     {@link #MODE_SINGLE_PMT} and {@link #MODE_HLS}.
     * @param defaultTsPayloadReaderFlags A combination of {@link DefaultTsPayloadReaderFactory}
     *     flags.
     * @param programNumber The program to extract, or {@link #PROG_NUMBER_UNSET}.
     */
    public MultiProgramTsExtractor(int mode, int defaultTsPayloadReaderFlags, int programNumber, Dtv.Uri tuneInformation) {
        // Delegates with a fresh TimestampAdjuster(0) and the default payload reader factory.
        this(
                mode,
                new TimestampAdjuster(0),
                new DefaultTsPayloadReaderFactory(defaultTsPayloadReaderFlags),
                programNumber,
                tuneInformation);
    }

    public MultiProgramTsExtractor(
            @Mode int mode,
            TimestampAdjuster timestampAdjuster,
            TsPayloadReader.Factory payloadReaderFactory,
            int programNumber,
            Dtv.Uri tuneInformation) {
        this.payloadReaderFactory = Assertions.checkNotNull(payloadReaderFactory);
        this.mode = mode;
        // The single-PMT and HLS list cannot grow; multi-PMT mode gets a mutable list seeded with
        // the same adjuster.
        if (mode == MODE_SINGLE_PMT || mode == MODE_HLS) {
            timestampAdjusters = Collections.singletonList(timestampAdjuster);
        } else {
            timestampAdjusters = new ArrayList<>();
            timestampAdjusters.add(timestampAdjuster);
        }
        // The limit starts at 0, so the buffer holds no readable bytes until read fills it.
        buffer = new ParsableByteArray(new byte[480 * TS_PACKET_SIZE], 0);
        new SparseBooleanArray();
        new SparseBooleanArray();
        payloadReaders = new SparseArray<>();
        continuityCounters = new SparseIntArray();
        durationReader = new TsDurationReader();
        pcrPid = -1;
        pmtVersion = PMT_VERSION_UNSET;
        esPids = new SparseArray<>();

        // The PSI monitor is built first because the DVB SI monitor takes it as an argument.
        psiMonitor = new PsiMonitor(payloadReaders, lock, programNumber);
        siMonitor = new DvbSiMonitor(psiMonitor, payloadReaders, lock);

        tuneUri = tuneInformation;

        siMonitor.reset();
    }

    public final PsiMonitor psiMonitor;
    public final DvbSiMonitor siMonitor;

    /**
     * Filled by Factory.createExtractors with the arrays of stream types given to
     * setProgramSelectionStreamType.
     */
    public List<int[]> programSelection = new ArrayList<>();
    public final Dtv.Uri tuneUri;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        // Uses the extraction buffer's array as scratch space; peekFully needs three whole packets
        // (564 bytes) without consuming them.
        byte[] barray = buffer.data;
        input.peekFully(barray, 0 , TS_PACKET_SIZE * 3);

        // Accepts the first offset in 0..187 where three bytes one packet apart all equal 0x47;
        // for offset 5 the bytes checked are 5, 193 and 381.
        for (int startPosCandidate = 0; startPosCandidate < TS_PACKET_SIZE; startPosCandidate++) {
            boolean isSyncBytePositionFound = true;
            for (int i = 0; i < 3; i++) {
                if (barray[(TS_PACKET_SIZE * i) + startPosCandidate] != TS_SYNC_BYTE) {
                    isSyncBytePositionFound = false; break;
                }
            }
            if (isSyncBytePositionFound) {
                // Advances the input past the bytes before the first sync byte, so later reads
                // start on a packet boundary.
                input.skipFully(startPosCandidate);
                return true;
            }
        }

        return false;
    }

    /**
     * Receives SI monitor callbacks; the PMT callback rebuilds the readers for elementary streams
     * and finishes the track list.
     */
    public class SiListener implements SiMonitor.SiListener {
        SiListener() {
        }
        @Override
        public void onUpdateEpg() {
            logger.i("on update EPG");
        }
        @Override
        public void onUpdateEs(final Psi.Pmt pmt) {
            // The PCR PID is refreshed on every PMT callback, even when the version is unchanged.
            pcrPid = pmt.pcrPid;
            // Readers are rebuilt only on a version change; if the factory preset pmtVersion to
            // this PMT's version, the readers made in init are kept.
            if(pmtVersion != pmt.version) {
                logger.i("Update ES");
                pmtVersion = pmt.version;
                // Each old ES reader is removed under the lock, which is taken once per PID.
                for(int i = 0; i < esPids.size(); i++) {
                    int pid = esPids.keyAt(i);
                    try(CloseableLock lk = CloseableLock.lock(lock)) {
                        payloadReaders.remove(pid);
                    }
                }
                esPids.clear();
                TimestampAdjuster timestampAdjuster = timestampAdjusters.get(0);
                for(EsInfo esInfo : pmt.esList) {
                    // The factory may return null for an unsupported stream type; such PIDs get no
                    // reader, so read drops their packets.
                    TsPayloadReader reader
                            = payloadReaderFactory.createPayloadReader(esInfo.streamType,esInfo.descriptorInfo);
                    if(reader != null) {
                        esPids.put(esInfo.esPid, esInfo.streamType);
                        reader.init(timestampAdjuster, output,
                                new TsPayloadReader.TrackIdGenerator(pmt.progNumber,esInfo.esPid, 8192));
                        logger.i("Add PES (type:%d, 0x%x)", esInfo.streamType, esInfo.esPid);
                        payloadReaders.put(esInfo.esPid, reader);
                    }
                }
            }
            // endTracks is called only once, on the first PMT callback, even if that PMT yielded
            // no readers.
            if(!tracksReady) {
                output.endTracks();
                tracksReady = true;
            }
        }
    }

    @Override
    public void init(ExtractorOutput output) {
        // The output must be stored before the monitor starts, because the listener passes it to
        // new readers.
        this.output = output;

        siMonitor.reset();
        siMonitor.init(1, tuneUri.toUri());
        siMonitor.setListener(new SiListener());

        // Readers for ES announced before the PMT arrives.
        if (pmtVersion != PMT_VERSION_UNSET) {
            // Only H.264, H.265 and H.262 types get a reader here; other preset types wait for a
            // real PMT.
            for(Pair<Integer,Integer> preEsInfo : preEsInfo) {
                int type = preEsInfo.first;
                TsPayloadReader reader = null;
                switch(type) {
                    case TS_STREAM_TYPE_H264:
                        reader = new PesReader(
                                new H264Reader(new SeiReader(new ArrayList<>()), false, false));
                        break;
                    case TS_STREAM_TYPE_H265:
                        reader = new PesReader(
                                new H265Reader(new SeiReader(new ArrayList<>())));
                        break;
                    case TS_STREAM_TYPE_H262:
                        reader = new PesReader(
                                new H262Reader( ));
                        break;
                    default:
                        break;
                }
                if (reader != null) {
                    reader.init(timestampAdjusters.get(0), output,
                            new TsPayloadReader.TrackIdGenerator(psiMonitor.programNumber, preEsInfo.second, 8192));
                    // Recording the PID in esPids lets a later PMT with another version remove
                    // this reader.
                    esPids.put(preEsInfo.second, type);
                    payloadReaders.put(preEsInfo.second, reader);
                }
            }
        }
    }

    public final boolean shouldConsume() {
        return true;
    }

    /**
     * Each call handles at most one 188-byte packet, or returns early for duration reading, a
     * pending seek or more data.
     */
    @Override
    public int read(ExtractorInput imp, PositionHolder seekPosition)
            throws IOException, InterruptedException {
        long inputLength = imp.getLength();
        if(tracksReady) {
            // With a known length and not in HLS mode, duration reading runs to completion first
            // and may itself ask for a seek.
            if (inputLength != C.LENGTH_UNSET && mode != MODE_HLS && !durationReader.isDurationReadFinished()) {
                return durationReader.readDuration(imp, seekPosition, pcrPid);
            }
            // The seek map is sent once: a binary-search seeker when a duration was found,
            // otherwise an unseekable map.
            if (!seekMapSent) {
                seekMapSent = true;
                if (durationReader.getDurationUs() != C.TIME_UNSET) {
                    seeker =
                            new TsBinarySearchSeeker(
                                    durationReader.getPcrTimestampAdjuster(),
                                    durationReader.getDurationUs(),
                                    inputLength,
                                    pcrPid);
                    output.seekMap(seeker.getSeekMap());
                } else {
                    output.seekMap(new SeekMap.Unseekable(durationReader.getDurationUs()));

                }
            }
            // Resets state with seek(0, 0) and asks the caller to reposition to byte 0 unless the
            // input is already there.
            if (seekPending) {
                seekPending = false;
                seek(0, 0);
                if (imp.getPosition() != 0) {
                    seekPosition.position = 0;
                    return Extractor.RESULT_SEEK;
                }
            }
            // A binary-search seek in progress takes every read until it finishes.
            if (seeker != null && seeker.isSeeking()) {
                return seeker.handlePendingSeek(imp, seekPosition);
            }
        }

        byte[] data = buffer.data;

        // Compacts once less than a packet of room is left; for example, position 90100 with limit
        // 90200 moves 100 bytes to the front and the limit becomes 100.
        if (480 * TS_PACKET_SIZE - buffer.getPosition() < TS_PACKET_SIZE) {
            // Clear out the consumed packets before loading more data.
            int bytesLeft = buffer.bytesLeft();
            if (bytesLeft > 0) {
                System.arraycopy(data, buffer.getPosition(), data, 0, bytesLeft);
            }
            buffer.reset(data, bytesLeft);
        }

        // Read more data until we have at least one packet.
        while (buffer.bytesLeft() < TS_PACKET_SIZE) {
            int limit = buffer.limit();
            // Fills only the free tail after the current limit.
            int read = imp.read(data, limit, 480 * TS_PACKET_SIZE - limit);
            if (read == C.RESULT_END_OF_INPUT) {

                // Ends even if up to 187 unread bytes of a partial packet remain in the buffer.
                return RESULT_END_OF_INPUT;
            }
            buffer.setLimit(limit + read);
        }

        // Despite the names, these are the buffer's limit and current position, not the bounds of
        // one packet.
        int endOfPacket = buffer.limit();
        int startOfPacket = buffer.getPosition();

        // Note: See 13818-1 Table 2-2 for PID assignment.

        // Find the next sync byte position from the current buffer position. This is done even if
        // skipping to ensure that the TS header is not split across input buffers.
        int syncBytePosition = TsUtil.findSyncBytePosition(buffer.data, startOfPacket, endOfPacket);

        // Discard all bytes before the sync byte.
        buffer.setPosition(syncBytePosition);
        // This is the end of the packet that starts at the sync byte, i.e. where the next packet
        // begins.
        int headerPosition = syncBytePosition + TS_PACKET_SIZE;
        // In HLS mode, more than 376 bytes skipped without a full packet fails the stream.
        if (headerPosition > endOfPacket) {
            skippedBytes += (syncBytePosition - startOfPacket);
            if (mode == MODE_HLS && skippedBytes > TS_PACKET_SIZE * 2) {
                throw new ParserException("Cannot find sync byte. Most likely not a Transport Stream.");
            }
        } else {
            skippedBytes = 0;
        }

        // The position is left on the sync byte, so the next call appends data behind it and
        // retries.
        if (headerPosition > endOfPacket) {
            logger.w("packet is too large");
            return RESULT_CONTINUE;
        }

        // Reads the 4-byte header big-endian; the position is now 4 bytes into the packet.
        int tsHeader = buffer.readInt();

        if ((tsHeader & 0x800000) != 0) { // transport error indicator
            buffer.setPosition(headerPosition);
            logger.w("packet is error");
            return RESULT_CONTINUE;
        }

        int flags = 0;
        if ((tsHeader & 0x400000) != 0) { // pusi. first payload
            flags |= TsPayloadReader.FLAG_PAYLOAD_UNIT_START_INDICATOR;
        }

        // Takes the 13-bit PID; header 0x47011011 gives 0x0110, i.e. PID 272.
        int pid = (tsHeader & 0x1FFF00) >> 8;

        // Tests the payload-present bit (0x10); packets without it get no reader and are skipped.
        boolean isStartOfPayload = ((tsHeader & 0x00000010) != 0);

        TsPayloadReader payloadReader = null;

        if( isStartOfPayload ) {
            payloadReader = payloadReaders.get(pid);
        }

        if (payloadReader == null) {
            buffer.setPosition(headerPosition);
            return RESULT_CONTINUE;
        }

        // A PID seen for the first time defaults to counter - 1, so its first packet counts as
        // continuous; counter 0 gives -1, and (-1 + 1) & 0x0F equals 0.
        if(mode != MODE_HLS) {
            byte contIndicator = (byte) (tsHeader & 0x0F);
            int prevContCounter = continuityCounters.get(pid, contIndicator - 1);
            continuityCounters.put(pid, contIndicator);

            // just skip duplicated packets
            if (prevContCounter == contIndicator) {
                buffer.setPosition(headerPosition);
                logger.w("duplicate packet");
                return RESULT_CONTINUE;
            }

            // A gap resets the reader; for example, previous 3 and current 5 expect 4, so seek()
            // is called.
            if (contIndicator != ((prevContCounter + 1) & 0x0F)) {
                payloadReader.seek();
            }
        }

        // The adaptation field starts with its length byte, then a flags byte whose 0x40 bit marks
        // random access; the remaining length - 1 bytes are skipped.
        if((tsHeader & 0x00000020) != 0) {
            int adaptationFieldLength = buffer.readUnsignedByte();
            flags |= (buffer.readUnsignedByte() & 0x40) != 0 ? TsPayloadReader.FLAG_RANDOM_ACCESS_INDICATOR : 0;
            buffer.skipBytes(adaptationFieldLength - 1); // skip rest
        }

        // Captured before consuming, so a change of tracksReady during this packet is detected
        // below.
        boolean wasTracksReady = tracksReady;
        if (shouldConsume()) {
            // The limit is narrowed to the packet end so the reader cannot read into the next
            // packet, then restored.
            buffer.setLimit(headerPosition);
            DefaultExtractorInput input = (DefaultExtractorInput) imp;
            payloadReader.consume(buffer, flags);
            buffer.setLimit(endOfPacket);
        }

        // The first time tracks become ready on a file of known length, a rewind is scheduled.
        if (mode != MODE_HLS && !wasTracksReady && tracksReady && inputLength != C.LENGTH_UNSET) {
            seekPending = true;
        }

        // Moves to the next packet whatever the reader left unread.
        buffer.setPosition(headerPosition); // seek position;
        return RESULT_CONTINUE;
    }

    @Override
    public void release() {
        siMonitor.release();
    }

    @Override
    public void seek(long position, long timeUs) {
        // read only sets seekPending outside HLS mode, so its seek(0, 0) call meets this check.
        Assertions.checkState(mode != MODE_HLS);
        int timestampAdjustersCount = timestampAdjusters.size();
        for (int i = 0; i < timestampAdjustersCount; i++) {
            TimestampAdjuster timestampAdjuster = timestampAdjusters.get(i);
            boolean hasNotBeenSet = timestampAdjuster.getTimestampOffsetUs() == C.TIME_UNSET;
            // An adjuster is reset when it is unset, or when it has a nonzero offset and a
            // different first sample time.
            if (hasNotBeenSet || (timestampAdjuster.getTimestampOffsetUs() != 0
                    && timestampAdjuster.getFirstSampleTimestampUs() != timeUs)) {
                timestampAdjuster.reset();
                timestampAdjuster.setFirstSampleTimestampUs(timeUs);
            }
        }
        // A target of 0 is not passed to the seeker.
        if (timeUs != 0 && seeker != null) {
            seeker.setSeekTargetUs(timeUs);
        }
        // Buffered bytes are dropped, and cleared counters make the first packet per PID count as
        // continuous again.
        buffer.reset();
        continuityCounters.clear();
        for (int i = 0; i < payloadReaders.size(); i++) {
            payloadReaders.valueAt(i).seek();
        }
        skippedBytes = 0;
    }

    /**
     * Each createExtractors call returns one new extractor built from the current settings.
     */
    public static class Factory implements ExtractorsFactory {
        public static final int[] MPEG2VIDEO = {TS_STREAM_TYPE_H262};
        public static final int[] MPEG2AUDIO = {TS_STREAM_TYPE_MPA, TS_STREAM_TYPE_MPA_LSF};
        public static final int[] MPEG24VIDEO = {TS_STREAM_TYPE_H262, 16, TS_STREAM_TYPE_H264};
        public int mode;
        public int defaultTsPayloadReaderFlags;
        public Dtv.Uri tuneInformation;
        public Pair<Integer, Integer>[] preEsInfo;
        public int programNumber = PROG_NUMBER_UNSET;
        public int[][] programSelection = new int[0][];
        public int preEsVersion = PMT_VERSION_UNSET;

        @Override
        public Extractor[] createExtractors() {
            // A null tune information is replaced by an empty Dtv.Uri.
            MultiProgramTsExtractor extractor = new MultiProgramTsExtractor(mode, defaultTsPayloadReaderFlags,
                    programNumber, tuneInformation == null ? new Dtv.Uri() : tuneInformation);
            for (int[] streamTypes : programSelection) {
                extractor.programSelection.add(streamTypes);
            }
            // The preset ES info is copied only when setPreEsInfo was given a version other than
            // the unset 32.
            if (preEsVersion != PMT_VERSION_UNSET) {
                extractor.pmtVersion = preEsVersion;
                extractor.preEsInfo = preEsInfo;
            }
            return new Extractor[]{extractor};
        }

        public void setDefaultTsPayloadReaderFlags(int defaultTsPayloadReaderFlags) {
            this.defaultTsPayloadReaderFlags = defaultTsPayloadReaderFlags;
        }

        /**
         * Each pair is (stream type, PID); the version is later compared with the first PMT's
         * version.
         */
        public Factory setPreEsInfo(int version, Pair<Integer, Integer>... preEsInfo) {
            this.preEsVersion = version;
            this.preEsInfo = preEsInfo;
            return this;
        }

        public Factory setProgram(int programNumber) {
            this.programNumber = programNumber;
            return this;
        }

        /**
         * Picking by stream type clears any program number; an empty selection throws
         * IllegalArgumentException.
         */
        public Factory setProgramSelectionStreamType(int[]... programSelection) {
            programNumber = PROG_NUMBER_UNSET;
            if (programSelection.length == 0) {
                throw new IllegalArgumentException();
            }
            this.programSelection = programSelection;
            return this;
        }

        /**
         * Takes one of the MODE_ constants; it is not checked.
         */
        public void setTSMode(int mode) {
            this.mode = mode;
        }

        public Factory setTuneInformation(Dtv.Uri tuneInformation) {
            this.tuneInformation = tuneInformation;
            return this;
        }
    }
}
