/*
 * Parses an MPEG transport stream packet by packet for ExoPlayer: read() aligns on the 0x47 sync
 * byte, decodes each 4-byte header and hands the payload to the TsPayloadReader registered for
 * that PID in payloadReaders. The PAT reader registers one PMT reader per program, and each
 * PmtReader builds elementary-stream readers from stream types and descriptors, then marks tracks
 * ready. Once tracks are ready and the length is known, read() first runs
 * OverflowTsDurationReader, publishes a seek map and rewinds to byte 0. PCR values from the PCR
 * PID drive recovery after a reopen or a time jump: the extractor seeks by a byte offset derived
 * from the PCR gap, or resets the payload readers and timestamp adjusters. A NotifyConnector feeds
 * reopen positions and DataSpecs in through notify(), which read() turns into RESULT_SEEK answers.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.BinarySearchSeeker;
import com.google.android.exoplayer2.extractor.DataSpecHolder;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.PesReader;
import com.google.android.exoplayer2.extractor.ts.SectionPayloadReader;
import com.google.android.exoplayer2.extractor.ts.SectionReader;
import com.google.android.exoplayer2.extractor.ts.TsBinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader.DvbSubtitleInfo;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader.EsInfo;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader.TrackIdGenerator;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader.TtxSubtitleInfo;
import com.google.android.exoplayer2.extractor.ts.TsUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.solvinia.mytvonline.exolib.Constant;
import tv.solvinia.mytvonline.exolib.util.FixedCircularArrayDeque;
import tv.solvinia.mytvonline.exolib.util.Logger;
import tv.solvinia.mytvonline.exolib.util.NotifyConnector;
import tv.solvinia.mytvonline.exolib.util.Utils;

/**
 Transport stream extractor.
  - add notifyConnector
  - find duration and seek to pos
 */
public final class SolviniaTsExtractor implements Extractor, NotifyConnector.NotifyListener<List> {

    /**
     * Hands ExoPlayer one SolviniaTsExtractor per createExtractors call, in single-PMT mode; the
     * setters return the factory for chaining and must run before createExtractors, because their
     * values are copied into the new extractor there.
     */
    public static class Factory implements ExtractorsFactory {

        /**
         * Passed to the extractor, which hands it only to its OverflowTsDurationReader.
         */
        public final boolean allowResync;
        /**
         * Last extractor built by createExtractors; replaced on each call.
         */
        public SolviniaTsExtractor extractor;
        public NotifyConnector<List> notifyConnector;
        /**
         * Becomes the extractor's allowJumpCorrect, which enables the reader reset on a forward
         * PCR jump of more than 30 s; true unless setDisAllowForwardDiscontinueCorrect is called.
         */
        public boolean forwardDiscontinueCorrect;

        public Factory() {
            this(true);
        }

        public Factory(boolean allowResync) {
            this.allowResync = allowResync;
            this.forwardDiscontinueCorrect =  true;
        }

        @Override
        public Extractor[] createExtractors() {
            // The three-argument constructor passes the literal 1 as the default reader factory's
            // flags and selects MODE_SINGLE_PMT.
            extractor = new SolviniaTsExtractor(allowResync, 1, forwardDiscontinueCorrect);
            // Attached after construction; init() later registers the extractor as the connector's
            // listener.
            extractor.notifyConnector = notifyConnector;
            return new Extractor[] {extractor};
        }

        public Factory setDisAllowForwardDiscontinueCorrect() {
            this.forwardDiscontinueCorrect = false;
            return this;
        }

        public Factory setNotifyConnector(NotifyConnector<List> notifyConnector) {
            this.notifyConnector = notifyConnector;
            return this;
        }
    }

    /**
     * notify() codes: EXCEED_POSITION carries [exceed position, next open position] and
     * REOPEN_ANOTHER_SOCKET carries [position, DataSpec, arg], with every number as a Long.
     */
    public static final int NOTIFY_EXCEED_POSITION = 1;
    public static final int NOTIFY_REOPEN_ANOTHER_SOCKET = 2;
    /**
     * Values of the reopen arg: NEXT_STREAM also swaps in the new DataSpec, REOPEN seeks on the
     * current one.
     */
    public static final int REOPEN_ANOTHER_SOCKET_ARG_NEXT_STREAM = 1;
    public static final int REOPEN_ANOTHER_SOCKET_ARG_REOPEN = 2;

    public static final int TS_PACKET_SIZE = 188;
    public static final int TS_SYNC_BYTE = 0x47; // 71

    /**
     * Modes for the extractor.
     */
    public @interface Mode {}
    /** Analyze multiple Program Map Tables. (0) */
    public static final int MODE_MULTI_PMT = 0;
    /** Analyze a single Program Map Table. (1) */
    public static final int MODE_SINGLE_PMT = 1;
    /** Analyze a single Program Map Table, and use it for HLS-style stream splitting. (2) */
    public static final int MODE_HLS = 2;
    /**
     * 9400 bytes, room for 50 whole packets; read() compacts it once fewer than 188 bytes of space
     * remain after the read position.
     */
    private static final int BUFFER_SIZE = TS_PACKET_SIZE * 50;
    /**
     * sniff() needs this many sync bytes, 188 apart, to accept the input.
     */
    private static final int SNIFF_TS_PACKET_COUNT = 5;
    /**
     * The PAT arrives on PID 0; its SectionReader is registered in the constructor.
     */
    private static final int TS_PAT_PID = 0;
    // Results of ExtractorInput.read besides the end of input.
    private static final int READ_RESULT_EXCEED_POSITION = -2;
    /**
     * Returned by the input when no data was read; read() then acts on any reopen request
     * delivered through notify().
     */
    private static final int READ_RESULT_NO_SEEK_TARGET = -3;
    public static final int TS_STREAM_TYPE_MPA = 0x03;
    public static final int TS_STREAM_TYPE_MPA_LSF = 0x04;
    public static final int TS_STREAM_TYPE_H262 = 0x02;
    public static final int TS_STREAM_TYPE_H264 = 0x1B;
    public static final int TS_STREAM_TYPE_H265 = 0x24;
    public static final int TS_STREAM_TYPE_ID3 = 0x15;
    public static final int TS_STREAM_TYPE_AAC_ADTS = 0x0F;
    public static final int TS_STREAM_TYPE_AAC_LATM = 0x11;
    public static final int TS_STREAM_TYPE_AC3 = 0x81;
    public static final int TS_STREAM_TYPE_E_AC3 = 0x87;
    public static final int TS_STREAM_TYPE_AC4 = 0xAC;
    public static final int TS_STREAM_TYPE_HDMV_DTS = 0x82;
    public static final int TS_STREAM_TYPE_DTS = 0x8A;
    public static final int TS_STREAM_TYPE_SPLICE_INFO = 0x86;
    public static final int TS_STREAM_TYPE_DVBSUBS = 0x59;
    public static final int TS_STREAM_TYPE_TTXSUBS = 0x56;
    // Stream type whose actual type is given by the ES descriptors.
    private static final int TS_STREAM_TYPE_HLS_AC3_ID3 = 0x06;

    /**
     * Descriptor tags matched in PmtReader's ES descriptor loop; other tags are skipped by their
     * length.
     */
    private static final int TS_PMT_DESC_REGISTRATION = 0x05;
    private static final int TS_PMT_DESC_ISO639_LANG = 0x0A;
    private static final int TS_PMT_DESC_AC3 = 0x6A;
    private static final int TS_PMT_DESC_EAC3_EXT = 0x7A;
    private static final int TS_PMT_DESC_DTS = 0x7B;
    private static final int TS_PMT_DESC_DVB_EXT = 0x7F;
    private static final int TS_PMT_DESC_DVB_EXT_AC4 = 0x15;
    private static final int TS_PMT_DESC_DVBSUBS = 0x59;
    private static final int TS_PMT_DESC_TTX_SUB = 0x56;

    private static final long AC3_FORMAT_IDENTIFIER = 0x41432D33; // "AC-3"
    private static final long E_AC3_FORMAT_IDENTIFIER = 0x45414333; // "EAC3"
    private static final long AC4_FORMAT_IDENTIFIER = 0x41432D34; // "AC-4"
    private static final long HEVC_FORMAT_IDENTIFIER = 0x48455643; // "HEVC"

    /**
     * The Factory and the two shorter constructors use MODE_SINGLE_PMT. HLS mode disables seeking,
     * continuity checks and PCR handling.
     */
    @Mode
    public final int mode;
    /**
     * Enables the payload reset on a forward PCR jump of more than 30 s.
     */
    public final boolean allowJumpCorrect;
    /**
     * One adjuster in single-PMT and HLS modes (an immutable singleton list); a growable list in
     * multi-PMT mode, where each extra PMT appends its own adjuster.
     */
    public final List<TimestampAdjuster> timestampAdjusters;
    /**
     * Keyed by elementary PID announced by a PMT. Before tracks are ready their packets are not
     * consumed, and resetPayloadReaders rebuilds everything when a PES reader's PID is missing
     * here.
     */
    public final SparseBooleanArray streamTypeSeen;
    /**
     * Keyed by actualStreamId (stream type in HLS, elementary PID otherwise); a PMT creates no new
     * reader for an id already set.
     */
    public final SparseBooleanArray pidSeen;
    /**
     * Maps PID to the reader for its packets; packets on unmapped PIDs are dropped.
     */
    public final SparseArray<TsPayloadReader> payloadReaders;
    /**
     * Last continuity counter per PID; cleared on seek so the next packet of each PID is taken as
     * in sequence.
     */
    public final SparseIntArray continuityCounters;
    public final Logger logger = new Logger("PlayerExo", "TsExtract");
    public final ParsableByteArray packetBuffer;
    public final TsPayloadReader.Factory payloadReaderFactory;
    /**
     * Scans the input for the stream duration before normal reading when the length is known.
     */
    public final OverflowTsDurationReader durationReader;
    public NotifyConnector<List> notifyConnector;
    /**
     * Byte position to seek to for a NOTIFY_REOPEN_ANOTHER_SOCKET request.
     */
    public long reopenPosition;
    /**
     * PMTs announced by the PAT and not yet parsed; tracks become ready when it reaches zero.
     */
    public int pmtPendingCount;
    public ExtractorOutput extractorOutput;
    public TsPayloadReader id3Reader;
    public int skippedSyncBytes;
    /**
     * PID carrying the PCR, taken from the last PMT parsed; -1 until then.
     */
    public int pcrPid;
    /**
     * PID of the PMT; 0x2000, one past the largest 13-bit PID, means none is known.
     */
    public int pmtPid;
    /**
     * Byte position read() seeks to when the input reports READ_RESULT_EXCEED_POSITION; set by
     * notify().
     */
    public long nextOpenPosition;
    /**
     * PCR base of the current PCR packet in 90 kHz ticks, or C.TIME_UNSET when its adaptation
     * field had none.
     */
    public long pcrTimestamp;
    /**
     * Set after a reopen or seek triggered here, and cleared once a PCR close enough to lastPcr
     * arrives.
     */
    public boolean reopenRequested;
    /**
     * While set together with reopenRequested, read() drops packets on every PID without consuming
     * them.
     */
    public boolean needsReset;
    /**
     * Previous accepted PCR in 90 kHz ticks; each new PCR is compared with it to find jumps.
     */
    public long lastPcr;
    public boolean seekMapSent;
    public boolean tracksReady;
    /**
     * Set when tracks first become ready on input of known length; read() then seeks back to byte
     * 0.
     */
    public boolean pendingSeekToStart;

    /**
     * Built from the duration scan; seek() passes it non-zero targets and read() defers to it
     * while it reports seeking.
     */
    public BinarySearchSeeker durationSeeker;
    /**
     * When non-null and seeking, read() defers to it before reading any packet.
     */
    public TsBinarySearchSeeker tsSeeker;
    public DataSpec reopenDataSpec;
    /**
     * REOPEN_ANOTHER_SOCKET_ARG_NEXT_STREAM or REOPEN_ANOTHER_SOCKET_ARG_REOPEN, as sent through
     * notify().
     */
    public long reopenArg;
    /**
     * Fed the last adjusted timestamp at each PCR; its output is the time resetPayloadReaders
     * restarts from. Reset on seek and after every payload reset.
     */
    public Utils.LongCapacitor timestampCapacitor;


    /**
     * Single-PMT mode with payload reader flags 0 and forward jump correction on.
     */
    public SolviniaTsExtractor(boolean allowResync) {
        this(allowResync, 0, true);
    }

    public SolviniaTsExtractor(
            boolean allowResync,
            int defaultTsPayloadReaderFlags, boolean allowJumpCorrect) {
        this(allowResync, MODE_SINGLE_PMT, defaultTsPayloadReaderFlags, allowJumpCorrect);
    }

    public SolviniaTsExtractor(
            boolean allowResync,
            @Mode int mode,
            int defaultTsPayloadReaderFlags,
            boolean allowJumpCorrect) {
        this(
                allowResync,
                mode,
                new TimestampAdjuster(/* firstSampleTimestampUs= */ 0),
                new DefaultTsPayloadReaderFactory(defaultTsPayloadReaderFlags),
                allowJumpCorrect);
    }

    /**
     * Registers the factory's initial readers plus a PAT SectionReader on PID 0; PMT and
     * elementary stream readers are added later as the PAT and PMTs are parsed.
     */
    public SolviniaTsExtractor(
            boolean allowResync, @Mode int mode, TimestampAdjuster timestampAdjuster,
            TsPayloadReader.Factory payloadReaderFactory, boolean allowJumpCorrect) {
        new FixedCircularArrayDeque<>(16);
        timestampCapacitor = new Utils.LongCapacitor(1500000L); // 1.5 sec
        this.payloadReaderFactory = Assertions.checkNotNull(payloadReaderFactory);
        this.mode = mode;
        // Single-PMT and HLS modes share one adjuster across all tracks; multi-PMT needs a mutable
        // list because PmtReader appends more.
        if (mode == MODE_SINGLE_PMT || mode == MODE_HLS) {
            this.timestampAdjusters = Collections.singletonList(timestampAdjuster);
        } else {
            timestampAdjusters = new ArrayList<>();
            timestampAdjusters.add(timestampAdjuster);
        }
        this.allowJumpCorrect = allowJumpCorrect;
        packetBuffer = new ParsableByteArray(new byte[BUFFER_SIZE], 0);
        pidSeen = new SparseBooleanArray();
        streamTypeSeen = new SparseBooleanArray();
        payloadReaders = new SparseArray<>();
        continuityCounters = new SparseIntArray();
        durationReader = new OverflowTsDurationReader(allowResync);

        // Initialize PID map.
        pcrPid = -1;
        lastPcr = C.TIME_UNSET;
        pidSeen.clear();
        payloadReaders.clear();
        lastPcr = C.TIME_UNSET;
        needsReset = false;

        SparseArray<TsPayloadReader> initialPayloadReaders =
                this.payloadReaderFactory.createInitialPayloadReaders();
        for (int i = 0; i < initialPayloadReaders.size(); i++) {
            payloadReaders.put(initialPayloadReaders.keyAt(i), initialPayloadReaders.valueAt(i));
        }
        // Put after the factory's readers, so it replaces any initial reader the factory placed on
        // PID 0.
        payloadReaders.put(TS_PAT_PID, new SectionReader(new PatReader()));
        pmtPid = 0x2000; // no PMT known yet
        id3Reader = null;
        if (logger.isEnableD()) {
            logger.d("Create Extractor");
        }
    }

    // Extractor implementation.

    @Override
    public void init(ExtractorOutput output) {
        // Registering here lets notify() set the positions and reopen requests that read() acts
        // on.
        if (notifyConnector != null) {
            notifyConnector.setListener(this);
        }
        extractorOutput = output;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        // Peeks into packetBuffer's own array; the 940 peeked bytes fit in its 9400.
        byte[] scratch = packetBuffer.data;
        input.peekFully(scratch, 0, TS_PACKET_SIZE * SNIFF_TS_PACKET_COUNT);
        // Tries each offset within the first packet: offset 3 is accepted only if bytes 3, 191,
        // 379, 567 and 755 all hold 0x47, and the input is then advanced 3 bytes.
        for (int startPos = 0; startPos < TS_PACKET_SIZE; startPos++) {
            boolean isSync = true;
            for (int i = 0; i < SNIFF_TS_PACKET_COUNT; i++) {
                if (scratch[startPos + i * TS_PACKET_SIZE] != TS_SYNC_BYTE) {
                    isSync = false;
                    break;
                }
            }
            if (isSync) {
                input.skipFully(startPos);
                return true;
            }
        }
        // No offset gave five aligned sync bytes.
        return false;
    }

    @Override
    public void seek(long position, long timeUs) {
        if (logger.isEnableI()) {
            logger.i("seek(%d, %d)", position, timeUs);
        }
        // Seeking in HLS mode throws IllegalStateException here.
        Assertions.checkState(mode != MODE_HLS);
        int timestampAdjustersCount = timestampAdjusters.size();
        for (int i = 0; i < timestampAdjustersCount; i++) {
            TimestampAdjuster timestampAdjuster = timestampAdjusters.get(i);
            // An adjuster restarts at timeUs when it has no offset yet, or when its offset is
            // non-zero and it was based on another first sample time; an adjuster with offset 0,
            // or already based on timeUs, keeps its state.
            boolean hasNotStartedReading =
                    timestampAdjuster.getTimestampOffsetUs() == C.TIME_UNSET;
            if (hasNotStartedReading
                    || (timestampAdjuster.getTimestampOffsetUs() != 0
                    && timestampAdjuster.getFirstSampleTimestampUs() != timeUs)) {
                timestampAdjuster.reset();
                timestampAdjuster.setFirstSampleTimestampUs(timeUs);
            }
        }
        timestampCapacitor.reset();
        // A zero target is not forwarded to the duration seeker.
        if (timeUs != 0 && durationSeeker != null) {
            durationSeeker.setSeekTargetUs(timeUs);
        }
        // Drops buffered bytes, per-PID counters, the last PCR and partial payloads so reading
        // resumes at the new position without leftovers.
        packetBuffer.reset();
        continuityCounters.clear();
        lastPcr = C.TIME_UNSET;
        for (int i = 0; i < payloadReaders.size(); i++) {
            payloadReaders.valueAt(i).seek();
        }
        skippedSyncBytes = 0;
    }

    @Override
    public void release() {
        if (notifyConnector != null) {
            notifyConnector.removeListener();
        }
    }

    /**
     * Restarts every PES reader except the ID3 one and re-bases all adjusters at timeUs. If any of
     * those readers sits on a PID that no PMT announced, all reader state is wiped instead and
     * only the PMT reader is put back, so the next PMT rebuilds the tracks; the loop returns right
     * after that wipe.
     */
    public final void resetPayloadReaders(long timeUs) {
        for (int i = 0; i < payloadReaders.size(); i++) {
            int pid = payloadReaders.keyAt(i);
            TsPayloadReader reader = payloadReaders.valueAt(i);
            // Section readers (PAT, PMT) and the shared ID3 reader are left running.
            if (reader != id3Reader && reader instanceof PesReader) {
                reader.seek();
                if (!streamTypeSeen.get(pid, false)) {
                    logger.w("Fail re init reader! : " + pid);
                    pidSeen.clear();
                    streamTypeSeen.clear();
                    payloadReaders.clear();
                    if (pmtPid != 0x2000) {
                        if (logger.isEnableI()) {
                            logger.i("pmt reset");
                        }
                        // One pending PMT means that in multi-PMT mode the re-parsed PMT reuses
                        // the first adjuster instead of appending a new one, and its count reaches
                        // zero after it.
                        pmtPendingCount = 1;
                        payloadReaders.put(pmtPid, new SectionReader(new PmtReader(pmtPid)));
                    }
                    for (TimestampAdjuster adjuster : timestampAdjusters) {
                        if (logger.isEnableD()) {
                            logger.d("last Adjust " + (timeUs / 1000000));
                        }
                        adjuster.reset();
                        adjuster.setFirstSampleTimestampUs(timeUs);
                    }
                    this.id3Reader = null;
                    return;
                }
            }
        }

        // Normal path: readers were restarted in place, and only the timestamp base moves to
        // timeUs.
        for (TimestampAdjuster adjuster : timestampAdjusters) {
            if (logger.isEnableD()) {
                logger.d("last Adjust " + (timeUs / 1000000));
            }
            adjuster.reset();
            adjuster.setFirstSampleTimestampUs(timeUs);
        }
    }

    // NotifyConnector.NotifyListener implementation

    @Override
    public void notify(int what, List data) {
        if (logger.isEnableI()) {
            logger.i("On NotifyConnector(%d) %d", what, (Long) data.get(0));
        }
        // Only stores values that read() consults on its next call. List elements must be Long
        // (and a DataSpec at index 1 for reopen), or the casts throw ClassCastException.
        if (what == NOTIFY_EXCEED_POSITION) {
            long exceedPos = (long) data.get(0);
            long closeMargin = (long) data.get(1);
            if (logger.isEnableI()) {
                logger.i("Next open %d / %d", closeMargin, exceedPos);
            }
            // Only the second value is kept; the first is used just for logging.
            nextOpenPosition = closeMargin;
        }
        if (what == NOTIFY_REOPEN_ANOTHER_SOCKET) {
            // reopenRequested makes the next PCR check validate the new position; reopenDataSpec
            // is read when the input returns READ_RESULT_NO_SEEK_TARGET.
            reopenRequested = true;
            reopenPosition = (long) data.get(0);
            reopenDataSpec = (DataSpec) data.get(1);
            reopenArg = (long) data.get(2);
        }
    }

    // returns ptsTimestamp to usTimestamp
    public static long ptsToUs(long pts) {
        // Converts 90 kHz ticks to microseconds: 90000 ticks give 1000000 us and 4500 give 50000
        // us. Multiplying first keeps precision, and the 33-bit PCR range (under 8.6e9 ticks)
        // times 1000000 stays well inside a long.
        return pts * 1000000 / 90000;
    }

    /**
     * Publishes the seek map once: a TsBinarySearchSeeker over pcrPid when the duration scan found
     * a duration, otherwise an unseekable map with unset duration.
     */
    public final void ensureSeekMap(long inputLength) {
        if (!seekMapSent) {
            seekMapSent = true;
            if (durationReader.getDurationUs() != C.TIME_UNSET) {
                durationSeeker =
                        new TsBinarySearchSeeker(
                                durationReader.getPcrTimestampAdjuster(),
                                durationReader.getDurationUs(),
                                inputLength,
                                pcrPid,
                                durationReader.isDetectedOverflowPcr());
                extractorOutput.seekMap(durationSeeker.getSeekMap());
            } else {
                extractorOutput.seekMap(new SeekMap.Unseekable(durationReader.getDurationUs()));
            }
        }
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException,
            InterruptedException {
        // Delegates with a throwaway DataSpecHolder, so a DataSpec chosen for
        // REOPEN_ANOTHER_SOCKET_ARG_NEXT_STREAM never reaches callers of this form.
        return read(input, seekPosition, new DataSpecHolder());
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition,
            DataSpecHolder dataSpecHolder) throws IOException, InterruptedException {

        long inputLength = input.getLength();
        // Order while tracks are ready: finish the duration scan, publish the seek map, do the
        // one-time rewind, then serve a pending binary-search seek; only after these does packet
        // reading go on.
        if (tracksReady) {
            boolean canReadDuration = inputLength != C.LENGTH_UNSET && mode != MODE_HLS;
            if (canReadDuration && !durationReader.isDurationReadFinished()) {
                // Returns the duration reader's result directly, which can be a seek; each call
                // returns here until the scan is finished.
                return durationReader.readDuration(input, seekPosition, pcrPid);
            }
            input.getPosition();
            ensureSeekMap(inputLength);
            if (pendingSeekToStart) {
                logger.i("pending Seek to Start!");
                pendingSeekToStart = false;
                seek(0, 0);
                // Already at byte 0: reading just goes on with the state reset by seek(0, 0).
                if (input.getPosition() != 0) {
                    seekPosition.position = 0;
                    return Extractor.RESULT_SEEK;
                }
            }
            if (durationSeeker != null && durationSeeker.isSeeking()) {
                return durationSeeker.handlePendingSeek(input, seekPosition);
            }
        }
        if (tsSeeker != null && tsSeeker.isSeeking()) {
            return tsSeeker.handlePendingSeek(input, seekPosition);
        }
        // Cleared on every call, so only a reopen notification arriving after this point is acted
        // on below.
        reopenDataSpec = null;

        byte[] data = packetBuffer.data;
        // Example: position 9300 and limit 9400 leave 100 unread bytes, which move to 0..99 with
        // limit 100, freeing space for more packets.
        if (BUFFER_SIZE - packetBuffer.getPosition() < TS_PACKET_SIZE) {
            // Shift the packet buffer's contents to the beginning if there's not room for a packet.
            int bytesLeft = packetBuffer.bytesLeft();
            if (bytesLeft > 0) {
                System.arraycopy(data, packetBuffer.getPosition(), data, 0, bytesLeft);
            }
            packetBuffer.reset(data, bytesLeft);
        }
        // Read more data into the packet buffer.
        int bytesLeft;
        int readLength;
        // Fills the buffer until a whole packet is available; the three negative read results end
        // the loop with bytesLeft holding that code, which the branches below dispatch on.
        do {
            bytesLeft = packetBuffer.bytesLeft();
            if (bytesLeft < TS_PACKET_SIZE) {
                int limit = packetBuffer.limit();
                readLength = input.read(data, limit, BUFFER_SIZE - limit);
                if (readLength == C.RESULT_END_OF_INPUT){
                    bytesLeft = readLength;
                    break;
                } else if (readLength == READ_RESULT_EXCEED_POSITION) {
                    bytesLeft = readLength;
                    break;
                } else if (readLength == READ_RESULT_NO_SEEK_TARGET) {
                    bytesLeft = readLength;
                    break;
                }
                packetBuffer.setLimit(limit + readLength);
            }
        } while (bytesLeft < TS_PACKET_SIZE);

        if (bytesLeft == C.RESULT_END_OF_INPUT) {
            return RESULT_END_OF_INPUT;
        } else if (bytesLeft == READ_RESULT_EXCEED_POSITION) {
            // With a TS seeker present, the overrun is handled by giving it a target of 0 instead
            // of seeking here.
            if (tsSeeker != null) {
                tsSeeker.setSeekTargetUs(0);
                return RESULT_CONTINUE;
            }
            // Otherwise seek to the position supplied by NOTIFY_EXCEED_POSITION and drop packets
            // until a PCR confirms the new place.
            seekPosition.position = nextOpenPosition;
            if (logger.isEnableI()) {
                logger.i("input pos=%d, exeed pos=%d", input.getPosition(), nextOpenPosition);
            }
            reopenRequested = true;
            needsReset = true;
            return Extractor.RESULT_SEEK;
        }  else if (bytesLeft == READ_RESULT_NO_SEEK_TARGET) {
            // A reopen request from notify() becomes a seek to reopenPosition; NEXT_STREAM also
            // passes the new DataSpec out through dataSpecHolder and forgets lastPcr, so the new
            // stream's first PCR is not compared with the old one.
            if (reopenDataSpec != null) {
                if (reopenArg == REOPEN_ANOTHER_SOCKET_ARG_NEXT_STREAM) {
                    if (logger.isEnableI()) {
                        logger.i("Updated new dataspec : %s", reopenDataSpec);
                    }
                    dataSpecHolder.dataspec = reopenDataSpec;
                    seekPosition.position = reopenPosition;
                    lastPcr = C.TIME_UNSET;
                    reopenRequested = true;
                    needsReset = true;
                    return Extractor.RESULT_SEEK;
                } else if (reopenArg == REOPEN_ANOTHER_SOCKET_ARG_REOPEN) {
                    if (logger.isEnableI()) {
                        logger.i("Socket closed, Reopen to %d", reopenPosition);
                    }
                    seekPosition.position = reopenPosition;
                    reopenRequested = true;
                    needsReset = true;
                    return Extractor.RESULT_SEEK;
                }
            }
            // Without a usable reopen request, the next call simply reads again.
            return RESULT_CONTINUE;
        }


        int endOfPacket = packetBuffer.getPosition();
        int limit = packetBuffer.limit();
        // Finds the next sync byte from the read position; bytes before it are skipped.
        int startOfPacket = TsUtil.findSyncBytePosition(packetBuffer.data, endOfPacket, limit);
        packetBuffer.setPosition(startOfPacket);
        int nextStartOfPacket = startOfPacket + TS_PACKET_SIZE;
        // A sync byte with less than a full packet behind it adds the skipped bytes to the count;
        // HLS input fails after more than 376 of them, other modes keep going.
        if (nextStartOfPacket > limit) {
            skippedSyncBytes += (startOfPacket - endOfPacket);
            if (mode == MODE_HLS && (skippedSyncBytes > TS_PACKET_SIZE * 2)) {
                throw new ParserException(
                        "Cannot find sync byte. Most likely not a Transport Stream.");
            }
        } else {
            skippedSyncBytes = 0;
        }

        // Note: see ISO/IEC 13818-1, section 2.4.3.2 for detailed information on the format of the
        // header.
        int endOfBuffer = packetBuffer.limit();
        // An incomplete packet waits for more data on the next call.
        if (nextStartOfPacket > endOfBuffer) {
            return RESULT_CONTINUE;
        }
        // Example header 0x47401011: payload unit start set, PID (mask 0x1FFF00, shifted 8) is 16,
        // no adaptation field, payload present, continuity counter 1.
        int tsPacketHeader = packetBuffer.readInt();

        // Packets flagged with a transport error are dropped whole.
        if ((tsPacketHeader & 0x800000) != 0) { // transport_error_indicator
            packetBuffer.setPosition(nextStartOfPacket);
            return RESULT_CONTINUE;
        }

        int payloadUnitStartIndicator = tsPacketHeader & 0x400000;

        // Ignore priority.
        int pid = (tsPacketHeader & 0x1FFF00) >> 8;
        boolean adaptationFieldExists = (tsPacketHeader & 0x20) != 0;
        boolean payloadExists = (tsPacketHeader & 0x10) != 0;
        // Packets without payload, or on PIDs with no registered reader, are skipped whole.
        TsPayloadReader payloadReader = payloadExists ? payloadReaders.get(pid) : null;

        // Discard packets with no payload.
        if (payloadReader == null) {
            packetBuffer.setPosition(nextStartOfPacket);
            return RESULT_CONTINUE;
        }

        // Continuity, PCR and reopen handling apply only outside HLS mode.
        if (mode != MODE_HLS) {
            int continuityCounter = tsPacketHeader & 0x0F;

            // The default of counter minus one makes the first packet on a PID, or the first after
            // seek(), count as in sequence.
            int previousCounter = continuityCounters.get(pid, continuityCounter - 1);
            continuityCounters.put(pid, continuityCounter);
            // The same counter as before means a repeated packet, which is dropped. Any other
            // break in the 0 to 15 cycle (15 is followed by 0) restarts the reader so a partial
            // payload is discarded.
            if (previousCounter == continuityCounter) {
                // Discard the packet.
                packetBuffer.setPosition(nextStartOfPacket);
                return RESULT_CONTINUE;
            } else if (continuityCounter != ((previousCounter + 1) & 0x0F)) {
                payloadReader.seek();
            }

            if (pid == pcrPid) {
                if (adaptationFieldExists) {
                    // Saved because the adaptation field is parsed again further down, to skip it
                    // and read the random access flag.
                    int packetPos = packetBuffer.getPosition();
                    // adaptation_field_length, then the flags byte with PCR_flag
                    if (packetBuffer.readUnsignedByte() >= 7 && packetBuffer.bytesLeft() >= 7
                            && (packetBuffer.readUnsignedByte() & 0x10) == 0x10) {
                        byte[] pcr = new byte[6];
                        packetBuffer.readBytes(pcr, 0, pcr.length);
                        // Builds the 33-bit PCR base in 90 kHz ticks from the first 33 bits; the
                        // reserved bits and 9-bit extension are dropped. Example: bytes 00 00 00
                        // 01 80 give 2 + 1 = 3 ticks.
                        long valuePcr = 0;
                        valuePcr |= (long) (pcr[0] & 0xFF) << 25;
                        valuePcr |= (long) (pcr[1] & 0xFF) << 17;
                        valuePcr |= (long) (pcr[2] & 0xFF) << 9;
                        valuePcr |= (long) (pcr[3] & 0xFF) << 1;
                        valuePcr |= (long) (pcr[4] & 0xFF) >> 7;
                        pcrTimestamp = valuePcr;
                    } else {
                        pcrTimestamp = C.TIME_UNSET;
                    }
                    packetBuffer.setPosition(packetPos);
                    // A PCR of zero or unset skips all PCR handling for this packet.
                    if (pcrTimestamp > 0) {
                        // The capacitor is fed the first adjuster's latest adjusted timestamp; its
                        // result is the restart time passed to resetPayloadReaders below.
                        long dogPts = timestampCapacitor.input(timestampAdjusters.get(0).getLastAdjustedTimestampUs());
                        if (logger.isEnableD()) {
                            logger.d("PCR : %d / PTS : %d", Constant.usToSec(ptsToUs(pcrTimestamp)), pcrTimestamp/1000);
                        }
                        // After a reopen, the first PCR decides whether the landing spot fits:
                        // more than 60 s behind lastPcr seeks forward, more than 6 s ahead seeks
                        // back, otherwise the reopen is accepted.
                        if (reopenRequested) {
                            if (lastPcr > pcrTimestamp) {
                                if (logger.isEnableD()) {
                                    logger.d("PCR old... %d/%d", Constant.usToSec(ptsToUs(lastPcr)), Constant.usToSec(ptsToUs(pcrTimestamp)));
                                }
                                // Example: lastPcr 10800000 ticks (120 s) and PCR 2700000 (30 s)
                                // are 90 s apart, so the seek goes forward by half the byte offset
                                // the duration reader gives for 90 s.
                                if (ptsToUs(lastPcr) > ptsToUs(pcrTimestamp) + 60_000_000) {
                                    if (logger.isEnableI()) {
                                        logger.i("PCR so old, try Reconnect");
                                    }
                                    long diffPcr = ptsToUs(lastPcr) - ptsToUs(pcrTimestamp);
                                    long timeToPos = durationReader.calcTimeToOffset(diffPcr);
                                    if (logger.isEnableI()) {
                                        logger.d("offset = %d", timeToPos);
                                    }

                                    long inputLen = input.getLength();
                                    long inputPos = input.getPosition();
                                    // When the length is known and pos + offset/2 falls at or past
                                    // its end, the target becomes 11280 bytes (60 packets) before
                                    // the end. Otherwise it is pos + offset/2. An unset length
                                    // always takes the second path.
                                    if (inputLen != C.LENGTH_UNSET && inputLen <= inputPos + timeToPos/2) {
                                        logger.w("Illegal Offset position!, so offset to end position");
                                        timeToPos = Math.max(0, input.getLength() - 376*30);
                                        seekPosition.position = timeToPos;
                                    } else {
                                        seekPosition.position = input.getPosition()+timeToPos/2;
                                    }
                                    packetBuffer.reset();
                                    reopenRequested = true;
                                    needsReset = true;
                                    return Extractor.RESULT_SEEK;
                                }
                                // Behind by 60 s or less: drop the packet and wait for a later
                                // PCR, with the reopen still pending.
                                packetBuffer.setPosition(nextStartOfPacket);
                                needsReset = true;
                                return RESULT_CONTINUE;
                            } else if (lastPcr != C.TIME_UNSET && ptsToUs(lastPcr) + 6_000_000 < ptsToUs(pcrTimestamp)) {
                                if (logger.isEnableI()) {
                                    logger.i("PCR so next...%d/%d", Constant.usToSec(ptsToUs(lastPcr)), Constant.usToSec(ptsToUs(pcrTimestamp)));
                                }
                                long diffPcr = ptsToUs(pcrTimestamp) - ptsToUs(lastPcr);
                                long timeToPos = durationReader.calcTimeToOffset(diffPcr);
                                if (logger.isEnableD()) {
                                    logger.d("offset = %d", timeToPos);
                                }
                                seekPosition.position = input.getPosition()-timeToPos/2;
                                if (seekPosition.position < 0) {
                                    logger.w("Illegal Offset position!, so offset to start");
                                    seekPosition.position = 0;
                                }

                                packetBuffer.reset();
                                reopenRequested = true;
                                needsReset = true;
                                return Extractor.RESULT_SEEK;
                            }

                            if (logger.isEnableI()) {
                                logger.i("Reopen TS to false : %d/%d", Constant.usToSec(ptsToUs(lastPcr)), Constant.usToSec(ptsToUs(pcrTimestamp)));
                            }
                            // Accepted: leave reopen mode and restart the PES readers at the
                            // capacitor time.
                            reopenRequested = false;
                            if (logger.isEnableI()) {
                                logger.i("Force RESET! all payload");
                            }
                            resetPayloadReaders(dogPts);
                            timestampCapacitor.reset();
                        }

                        // A PCR more than 3 s (270000 ticks) earlier than the last one, or, when
                        // allowJumpCorrect is set, more than 30 s later, also resets the readers.
                        if (lastPcr != C.TIME_UNSET && lastPcr > pcrTimestamp && ptsToUs(lastPcr - pcrTimestamp) > 3_000_000) {
                            if (logger.isEnableI()) {
                                logger.i("Force RESET! all payload for reverse PTS");
                            }
                            resetPayloadReaders(dogPts);
                            timestampCapacitor.reset();
                        } else if (allowJumpCorrect && lastPcr != C.TIME_UNSET && lastPcr < pcrTimestamp && ptsToUs(pcrTimestamp - lastPcr) > 30_000_000) {
                            if (logger.isEnableI()) {
                                logger.i("Force RESET! all payload for jump PTS");
                            }
                            resetPayloadReaders(dogPts);
                            timestampCapacitor.reset();
                        }
                        // Each accepted PCR becomes the reference for the next comparison and
                        // clears needsReset, which lets packets be consumed again.
                        lastPcr = pcrTimestamp;
                        needsReset = false;
                    }
                }
            }
            // Until a PCR settles a reopen, packets on every PID are dropped so no leftover data
            // from the old position reaches the readers.
            if (reopenRequested && needsReset) {
                packetBuffer.setPosition(nextStartOfPacket);
                return RESULT_CONTINUE;
            }
        }

        // Flag bits passed to the reader: 1 for payload unit start, 2 for random access.
        int flags = payloadUnitStartIndicator != 0 ? 1 : 0; // payload unit start flag
        if (adaptationFieldExists) {
            // Skip adaptation field.
            int adaptationFieldLength = packetBuffer.readUnsignedByte();
            // An adaptation field that would run past the packet end makes the packet unusable; it
            // is dropped.
            if (packetBuffer.getPosition() + adaptationFieldLength > nextStartOfPacket) {
                packetBuffer.setPosition(nextStartOfPacket);
                return RESULT_CONTINUE;
            }
            flags |= (packetBuffer.readUnsignedByte() & 0x40) != 0 ? 2 : 0; // random access flag
            // The flags byte was already read, so one byte less is skipped, leaving the position
            // at the payload.
            packetBuffer.skipBytes(adaptationFieldLength - 1);
        }

        // tracksReady as it was before this packet; the PMT reader may set it during consume
        // below.
        boolean wasSeenFirst = tracksReady;
        boolean shouldConsume = true;
        // Before tracks are ready, outside HLS, packets on elementary PIDs already announced are
        // not consumed; the rewind to start scheduled below re-reads them later.
        if (mode != MODE_HLS && !wasSeenFirst && streamTypeSeen.get(pid, false)) {
            shouldConsume = false;
        }

        if (shouldConsume) {
            // Read and consume the payload up to the end of the packet.
            packetBuffer.setLimit(nextStartOfPacket);
            try {
                payloadReader.consume(packetBuffer, flags);
            } catch (ParserException e) {
                e.printStackTrace();
                // A reader that fails to parse is removed, so later packets on its PID are
                // skipped.
                payloadReaders.remove(pid);
            }
            packetBuffer.setLimit(endOfBuffer);
        }
        // Tracks became ready during this packet: schedule the rewind to byte 0 when the length is
        // known.
        if (mode != MODE_HLS && !wasSeenFirst && tracksReady && inputLength != C.LENGTH_UNSET) {
            pendingSeekToStart = true;
        }
        packetBuffer.setPosition(nextStartOfPacket);
        return RESULT_CONTINUE;
    }

    // Internals.
    public static boolean setTracksReady(SolviniaTsExtractor extractor, boolean ready) {
        extractor.tracksReady = ready;
        return ready;
    }

    public static boolean setNeedsReset(SolviniaTsExtractor extractor, boolean needed) {
        extractor.needsReset = needed;
        return needed;
    }

    /**
     * Parses PAT sections from PID 0 and registers a PmtReader for each program's PMT PID; outside
     * HLS it removes itself after the first section.
     */
    public class PatReader implements SectionPayloadReader {

        public final ParsableBitArray patScratch;

        public PatReader() {
            patScratch = new ParsableBitArray(new byte[4]);
        }

        @Override
        public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                TrackIdGenerator idGenerator) {
            // Do nothing.
        }

        @Override
        public void consume(ParsableByteArray sectionData) {
            // Sections with another table id, or without the syntax bit, are ignored.
            if (sectionData.readUnsignedByte() != 0x00) { // table_id
                return;
            }

            if ((sectionData.readUnsignedByte() & 0x80) == 0) { // section_syntax_indicator (1)
                return;
            }

            sectionData.skipBytes(6); // rest of section_length (8), transport_stream_id (16), reserved (2),
            // version_number (5), current_next_indicator (1), section_number (8), last_section_number (8)
            int programCount = sectionData.bytesLeft() / 4;
            for (int i = 0; i < programCount; i++) {
                sectionData.readBytes(patScratch, 4); // program_number (16), reserved (3), program_map_PID (13)
                int programNumber = patScratch.readBits(16);
                patScratch.skipBits(3);
                // Program 0 carries the network PID, which needs no reader.
                if (programNumber == 0) {
                    patScratch.skipBits(13); // network_PID (13)
                } else {
                    int pid = patScratch.readBits(13);
                    // Keyed by the PMT PID and given that PID as its program number; pmtPid keeps
                    // the last one and pmtPendingCount counts each.
                    payloadReaders.put(pid, new SectionReader(new PmtReader(pid)));
                    pmtPid = pid;
                    pmtPendingCount++;
                }
            }

            // The PAT is only read once unless in HLS mode.
            if (mode != MODE_HLS) {
                payloadReaders.remove(TS_PAT_PID);
            }
        }

    }

    /**
     * Parses a PMT section: records the PCR PID, builds one payload reader per elementary stream
     * from its stream type and descriptors, registers them by PID and, once no PMT is pending,
     * ends track setup. Its programNumber holds the PMT PID it was registered under.
     */
    public class PmtReader implements SectionPayloadReader {

        public final ParsableBitArray pmtScratch;

        /**
         * Per-section scratch maps keyed by actualStreamId; cleared at the start of each section's
         * entry loop.
         */
        public final SparseArray<TsPayloadReader> pmtPayloadReaders;
        public final SparseIntArray pmtStreamPids;
        public final int programNumber;

        public PmtReader(int programNumber) {
            pmtScratch = new ParsableBitArray(new byte[5]);
            pmtPayloadReaders = new SparseArray<>();
            pmtStreamPids = new SparseIntArray();
            this.programNumber = programNumber;
        }

        @Override
        public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                TrackIdGenerator idGenerator) {
            // Do nothing.
        }

        @Override
        public void consume(ParsableByteArray sectionData) {
            if (sectionData.readUnsignedByte() != 0x02) { // table_id
                return;
            }

            TimestampAdjuster timestampAdjuster;
            // The first pending PMT, and every PMT outside multi-PMT mode, uses the shared
            // adjuster; other PMTs in multi-PMT mode get a new adjuster with the same first sample
            // time, appended to the list.
            if (mode == MODE_SINGLE_PMT || mode == MODE_HLS || pmtPendingCount == 1) {
                timestampAdjuster = timestampAdjusters.get(0);
            } else { // Multi PMT
                timestampAdjuster = new TimestampAdjuster(timestampAdjusters.get(0).getFirstSampleTimestampUs());
                timestampAdjusters.add(timestampAdjuster);
            }

            if ((sectionData.readUnsignedByte() & 0x80) == 0) { // section_syntax_indicator (1)
                return;
            }

            sectionData.skipBytes(1); // rest of section_length (8)
            // The 16-bit program_number; passed to every TrackIdGenerator below.
            int sectionNumber = sectionData.readUnsignedShort(); // program_number (16)
            sectionData.skipBytes(3); // reserved (2), version_number (5), current_next_indicator (1),
            // section_number (8), last_section_number (8)

            sectionData.readBytes(pmtScratch, 2); // reserved (3), PCR_PID (13)
            pmtScratch.skipBits(3);
            // Overwritten by every PMT parsed; the PCR handling in read() runs on this PID.
            pcrPid = pmtScratch.readBits(13);

            sectionData.readBytes(pmtScratch, 2); // reserved (4), program_info_length (12)
            pmtScratch.skipBits(4);
            int programInfoLength = pmtScratch.readBits(12);
            // A program info length beyond the section's data abandons the section.
            if (programInfoLength > sectionData.bytesLeft()) {
                return;
            }
            sectionData.skipBytes(programInfoLength);

            if (mode == MODE_HLS && id3Reader == null) {
                // Setup an ID3 track regardless of whether there's a corresponding entry, in case one
                // appears intermittently during playback.
                EsInfo id3EsInfo = new EsInfo(TS_STREAM_TYPE_ID3, null, null, null, Util.EMPTY_BYTE_ARRAY);
                id3Reader = payloadReaderFactory.createPayloadReader(TS_STREAM_TYPE_ID3, id3EsInfo);
                id3Reader.init(timestampAdjuster, extractorOutput,
                        new TrackIdGenerator(sectionNumber, TS_STREAM_TYPE_ID3, 0x2000));
            }

            pmtPayloadReaders.clear();
            pmtStreamPids.clear();

            // Each entry is 5 header bytes plus ES_info_length descriptor bytes; the loop also
            // stops when fewer than 5 bytes remain or the descriptors would overrun the section.
            int remainingEntriesLength = sectionData.bytesLeft();
            while (remainingEntriesLength > 0) {
                if (sectionData.bytesLeft() < 5) {
                    break;
                }
                sectionData.readBytes(pmtScratch, 5);
                // stream_type (8)
                // reserved (3), elementary_PID (13)
                // reserved (4), ES_Info_length (12)
                int streamType = pmtScratch.readBits(8);
                pmtScratch.skipBits(3); // reserved
                int elementaryPid = pmtScratch.readBits(13);
                pmtScratch.skipBits(4); // reserved
                int esInfoLength = pmtScratch.readBits(12);
                int descriptorLimit = sectionData.getPosition() + esInfoLength;
                if (descriptorLimit > sectionData.limit()) {
                    break;
                }
                EsInfo esInfo = null;
                int descriptorType = -1;
                String language = null;
                List<DvbSubtitleInfo> dvbSubtitleInfos = null;
                List<TtxSubtitleInfo> ttxSubtitleInfos = null;

                // Walks descriptors of at least 2 bytes each; the last stream-type descriptor that
                // matches sets descriptorType.
                while (sectionData.getPosition() + 2 <= descriptorLimit) {
                    int descriptorTag = sectionData.readUnsignedByte();
                    int descriptorLength = sectionData.readUnsignedByte();
                    int positionOfNextDescriptor = sectionData.getPosition() + descriptorLength;
                    if (positionOfNextDescriptor > descriptorLimit) {
                        break;
                    }
                    // The registration descriptor's 4-byte format identifier is compared with the
                    // four known ones; other identifiers leave the type unchanged.
                    if (descriptorTag == TS_PMT_DESC_REGISTRATION && descriptorLength >= 4) {
                        long formatIdentifier = sectionData.readUnsignedInt();
                        if (formatIdentifier == AC3_FORMAT_IDENTIFIER) {
                            descriptorType = TS_STREAM_TYPE_AC3;
                        } else if (formatIdentifier == E_AC3_FORMAT_IDENTIFIER) {
                            descriptorType = TS_STREAM_TYPE_E_AC3;
                        } else if (formatIdentifier == HEVC_FORMAT_IDENTIFIER) {
                            descriptorType = TS_STREAM_TYPE_H265;
                        } else if (formatIdentifier == AC4_FORMAT_IDENTIFIER) {
                            descriptorType = TS_STREAM_TYPE_AC4;
                        }
                    } else if (descriptorTag == TS_PMT_DESC_EAC3_EXT) {
                        descriptorType = TS_STREAM_TYPE_E_AC3;
                    } else if (descriptorTag == TS_PMT_DESC_AC3) {
                        descriptorType = TS_STREAM_TYPE_AC3;
                    } else if (descriptorTag == TS_PMT_DESC_DVB_EXT && descriptorLength >= 1) {
                        // Only AC-4 is handled among the DVB extension descriptors.
                        if (sectionData.readUnsignedByte() == TS_PMT_DESC_DVB_EXT_AC4) {
                            descriptorType = TS_STREAM_TYPE_AC4;
                        }
                    } else if (descriptorTag == TS_PMT_DESC_DTS) {
                        descriptorType = TS_STREAM_TYPE_DTS;
                    } else if (descriptorTag == TS_PMT_DESC_ISO639_LANG && descriptorLength >= 3) {
                        language = sectionData.readString(3).trim();
                    } else if (descriptorTag == TS_PMT_DESC_DVBSUBS) {
                        descriptorType = TS_STREAM_TYPE_DVBSUBS;
                        dvbSubtitleInfos = new ArrayList<>();
                        // Each DVB subtitle entry is 8 bytes: 3-byte language, subtitling type,
                        // then 4 bytes kept as initialization data.
                        while (sectionData.getPosition() + 8 <= positionOfNextDescriptor) {
                            String dvbLanguage = sectionData.readString(3).trim();
                            int dvbSubtitlingType = sectionData.readUnsignedByte();
                            byte[] initializationData = new byte[4];
                            sectionData.readBytes(initializationData, 0, 4);
                            dvbSubtitleInfos.add(
                                    new DvbSubtitleInfo(dvbLanguage, dvbSubtitlingType, initializationData));
                        }
                    } else if (descriptorTag == TS_PMT_DESC_TTX_SUB) {
                        descriptorType = TS_STREAM_TYPE_TTXSUBS;
                        ttxSubtitleInfos = new ArrayList<>();
                        // Each teletext entry is 5 bytes; only entries whose type byte masked with
                        // 0xF8 equals 0x10 (e.g. 0x11) are kept, storing that byte's low 3 bits
                        // and the next byte, always with type 2.
                        while (sectionData.getPosition() + 5 <= positionOfNextDescriptor) {
                            String ttrLanguage = sectionData.readString(3).trim();
                            int ttxSubtitlingType = sectionData.readUnsignedByte();
                            int ttxMagazineNum = sectionData.readUnsignedByte();
                            byte[] initializationData = new byte[2];
                            int ttxType = ttxSubtitlingType & 0xF8;
                            if (ttxType == 0x10) {
                                initializationData[0] = (byte) (ttxSubtitlingType & 0x07); // temporary save ttx Type
                                initializationData[1] = (byte) (ttxMagazineNum & 0xFF);
                                ttxSubtitleInfos.add(
                                        new TtxSubtitleInfo(ttrLanguage, 2,
                                                initializationData));
                            }
                        }
                    }

                    // Skip unused bytes of current descriptor.
                    sectionData.skipBytes(positionOfNextDescriptor - sectionData.getPosition());
                }

                // The raw descriptor bytes of this entry also go into EsInfo.
                sectionData.setPosition(descriptorLimit);
                esInfo = new EsInfo(descriptorType, language, dvbSubtitleInfos, ttxSubtitleInfos, Arrays.copyOfRange(sectionData.data, descriptorLimit - esInfoLength, descriptorLimit));

                // Stream type 0x06 takes its real type from the descriptors, or -1 if none
                // matched.
                int actualStreamType = streamType == TS_STREAM_TYPE_HLS_AC3_ID3 ? esInfo.streamType : streamType;
                remainingEntriesLength -= esInfoLength + 5;

                // Given no changes are made, actualStreamId = elementary_pid. Else, pick the stream with lowest id
                // as the actual stream to be played
                int actualStreamId = mode == MODE_HLS ? actualStreamType : elementaryPid;
                // Ids already set up by an earlier PMT get no new reader, so a repeated PMT leaves
                // existing readers untouched.
                if (!pidSeen.get(actualStreamId)) {
                    TsPayloadReader reader =
                            (mode == MODE_HLS && actualStreamType == TS_STREAM_TYPE_ID3)
                                    ? id3Reader
                                    : payloadReaderFactory.createPayloadReader(actualStreamType, esInfo);
                    if (mode != MODE_HLS || elementaryPid < pmtStreamPids.get(actualStreamId, 0x2000)) { // actually keep MAX_PID(0x1FFF+1=0x2000) as "not inited"
                        pmtStreamPids.put(actualStreamId, elementaryPid);
                        pmtPayloadReaders.put(actualStreamId, reader);
                    }
                }
            }
            // Commits the entries: marks them seen, initializes new readers (the ID3 reader was
            // initialized already) and registers each by elementary PID. A null reader leaves that
            // PID unregistered.
            int fixedStreamPidCount = pmtStreamPids.size();
            for (int i = 0; i < fixedStreamPidCount; i++) {
                int actualStreamId = pmtStreamPids.keyAt(i);
                int elementaryPid = pmtStreamPids.valueAt(i);
                pidSeen.put(actualStreamId, true);
                streamTypeSeen.put(elementaryPid, true);
                TsPayloadReader reader = pmtPayloadReaders.valueAt(i);
                if (reader != null) {
                    if (reader != id3Reader) {
                        reader.init(timestampAdjuster, extractorOutput, new TsPayloadReader.TrackIdGenerator(sectionNumber, actualStreamId, 0x2000));
                    }
                    payloadReaders.put(elementaryPid, reader);
                }

            }
            // pmtPid takes this reader's PID only when the section yielded new streams.
            if (fixedStreamPidCount > 0) {
                pmtPid = programNumber;
            }
            // HLS ends tracks on the first PMT and keeps this reader registered for later
            // sections.
            if (mode == MODE_HLS) {
                if (!tracksReady) {
                    extractorOutput.endTracks();
                    pmtPendingCount = 0;
                    setTracksReady(SolviniaTsExtractor.this, true);
                }
            } else {
                // Outside HLS the PMT is read once: its section reader is removed and the pending
                // count drops (straight to zero in single-PMT mode); at zero the tracks are ended
                // and tracksReady is set, which read() turns into the rewind.
                payloadReaders.remove(programNumber);
                if (programNumber == pcrPid) {
                    lastPcr = C.TIME_UNSET;
                    setNeedsReset(SolviniaTsExtractor.this, false);
                }
                pmtPendingCount = mode == MODE_SINGLE_PMT ? 0 : pmtPendingCount - 1;
                if (pmtPendingCount == 0) {
                    extractorOutput.endTracks();
                    setTracksReady(SolviniaTsExtractor.this, true);
                }
            }
        }

    }

}
