/*
 * Reads an MPEG transport stream one 188-byte packet per read() call, finding the sync byte,
 * parsing the 4-byte header and passing each payload to the reader registered for its PID in
 * payloadReaders. Packets flagged with a transport error, or repeating the last continuity counter
 * for their PID, are dropped. The PID map and its lock are shared with the PSI and DVB SI monitors
 * made in the constructor, so every map lookup in read() happens under that lock. init() starts
 * the SI monitor with the Uri stored by setTuneInformation(), so that call must come first. Scan
 * results from the monitor are forwarded to every listener given to addListener().
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.ts.TsBinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ts.TsDurationReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.extractor.ts.TsUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;

import tv.solvinia.mytvonline.exolib.util.CloseableLock;
import tv.solvinia.mytvonline.exolib.util.Logger;

public final class DvbtScanExtractor implements Extractor {

    public static final Logger logger = new Logger("SolviniaExo", "DvbtExtr", true, 3);

    public static final int TS_PACKET_SIZE = 188;
    public static final int TS_SYNC_BYTE = 0x47;

    /**
     * Holds up to 480 packets; position is the next unread byte and limit is the end of the bytes
     * read so far. sniff() also uses its array as peek space.
     */
    public final ParsableByteArray tsBuffer;
    /**
     * Keyed by PID, and also filled by the two monitors, so access goes through lock.
     */
    public final SparseArray<TsPayloadReader> payloadReaders;
    /**
     * Last 4-bit continuity counter seen for each PID that has a reader.
     */
    public final SparseIntArray continuityCounters;
    public final TsDurationReader durationReader;
    /**
     * Grows by the bytes skipped while no whole packet follows the sync byte; reset to 0 once a
     * whole packet is found.
     */
    public int bytesSinceLastSync;

    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Number of entries in listeners; the forwarding loops count up to it.
     */
    public int listenerCount = 0;
    public ArrayList<SiMonitor.SiListener> listeners;

    public Uri tuneUri;
    public boolean seekMapSent;

    public int pcrPid;
    public final PsiMonitor psiMonitor;
    public final DvbSiMonitor siMonitor;
    /**
     * Read only by read(), where it holds back the seek map until it is true.
     */
    public boolean tuned;

    public TsBinarySearchSeeker seeker;

    public ExtractorOutput output;

    /**
     * A listener already present by equals() is ignored, so each one gets each callback once.
     */
    public void addListener(SiMonitor.SiListener listener) {
        if(listeners.contains(listener))
            return;

        listeners.add(listener);
        listenerCount++;
    }

    /**
     * Passes each monitor callback to every added listener, in the order they were added.
     */
    public class SiListener implements SiMonitor.SiListener {
        @Override
        public void scanDone(Uri tuneUri) {
            for(int i=0;i<listenerCount;i++) {
                listeners.get(i).scanDone(tuneUri);
            }
        }

        @Override
        public void scanServiceResult(Uri tuneUri, SiMonitor.Service service) {
            for(int i=0;i<listenerCount;i++) {
                listeners.get(i).scanServiceResult(tuneUri, service);
            }
        }

    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] buffer = this.tsBuffer.data;
        // Look for three sync bytes spaced one packet apart.
        input.peekFully(buffer, 0, TS_PACKET_SIZE * 3);
        for (int startPosCandidate = 0; startPosCandidate < TS_PACKET_SIZE; startPosCandidate++) {
            boolean isSyncPos = true;
            for (int packetIndex = 0; packetIndex < 3; packetIndex++) {
                if (buffer[startPosCandidate + packetIndex * TS_PACKET_SIZE] != TS_SYNC_BYTE) {
                    isSyncPos = false;
                    break;
                }
            }
            if (isSyncPos) {
                input.skipFully(startPosCandidate);
                return true;
            }
        }
        return false;
    }

    @Override
    public void init(ExtractorOutput output) {
        logger.i("on init()");
        this.output = output;
        seekMapSent = false;
        siMonitor.reset();
        siMonitor.init(2, tuneUri);
        siMonitor.setListener(new SiListener());
    }

    @Override
    public void seek(long position, long timeUs) {

    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException,
            InterruptedException {
        long inputLength = input.getLength();

        // The seek map is sent at most once per output passed to init, and only after tuned is true.
        if(tuned && !seekMapSent) {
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

        byte[] data = tsBuffer.data;
        // Compacts once fewer than 188 bytes of space remain after the position: with position
        // 90100 of 90240, only 140 remain, so the unread bytes move to the front and the position
        // returns to 0.
        if (480 * TS_PACKET_SIZE - tsBuffer.getPosition() < TS_PACKET_SIZE) {
            int bytesLeft = tsBuffer.bytesLeft();
            if (bytesLeft > 0) {
                System.arraycopy(data, tsBuffer.getPosition(), data, 0, bytesLeft);
            }
            tsBuffer.reset(data, bytesLeft);
        }

        // Fill the buffer until we have at least one TS packet, or until we reach the end of the
        // input.
        while (tsBuffer.bytesLeft() < TS_PACKET_SIZE) {
            int limit = tsBuffer.limit();
            // Reads only into the free tail after limit; end of input is reported only while less
            // than a whole packet is buffered.
            int read = input.read(data, limit, 480 * TS_PACKET_SIZE - limit);
            if (read == C.RESULT_END_OF_INPUT) {
                return Extractor.RESULT_END_OF_INPUT;
            }
            tsBuffer.setLimit(limit + read);
        }

        // Search for the next sync byte.
        int startOfData = tsBuffer.getPosition();
        int endOfData = tsBuffer.limit();
        int sampleAdvance = TsUtil.findSyncBytePosition(tsBuffer.data, startOfData, endOfData);

        tsBuffer.setPosition(sampleAdvance);
        int sampleEnd = sampleAdvance + TS_PACKET_SIZE;
        if (sampleEnd > endOfData) {
            bytesSinceLastSync += sampleAdvance - startOfData;
        } else {
            bytesSinceLastSync = 0;
        }
        ParsableByteArray tsPacket = tsBuffer;
        int limit = tsPacket.limit();
        // Leaves the position at the sync byte, so the partial packet is kept and completed on a
        // later call.
        if (sampleEnd > limit) {
            return Extractor.RESULT_CONTINUE;
        }

        // Reads the header big-endian: for 0x47401011 the unit start bit is set, the PID is 0x10
        // (16), payload is present, there is no adaptation field and the continuity counter is 1.
        int tsPacketHeader = tsPacket.readInt();
        if ((tsPacketHeader & 0x800000) != 0) { // transport_error_indicator
            // There are uncorrectable errors in this packet.
            tsPacket.setPosition(sampleEnd);
            return Extractor.RESULT_CONTINUE;
        }

        // Bit value 1 marks a payload unit start and 2 a random access point; both go to the
        // reader's consume().
        int flags = 0;
        flags |= (tsPacketHeader & 0x400000) != 0 ? 1 : 0;             // payload_unit_start_indicator
        int pid = (tsPacketHeader & 0x1FFF00) >> 8;                            // packet_id
        boolean adaptationFieldExists = (tsPacketHeader & 0x20) != 0;          // adaptation_field_exist
        boolean payloadExists = (tsPacketHeader & 0x10) != 0;

        int continuityCount = C.INDEX_UNSET;
        // Try-with-resources releases the lock on each return inside this block.
        try (final CloseableLock scop = CloseableLock.lock(lock)) {
            TsPayloadReader payloadReader = payloadExists ? payloadReaders.get(pid) : null;
            if (payloadReader != null) {
                continuityCount = tsPacketHeader & 0xF;
                // Defaulting to one below the current counter makes a PID's first packet count as
                // in sequence: counter 0 gets default -1, and (-1 + 1) & 0xF is 0.
                int previousContinuityCount = continuityCounters.get(pid, continuityCount - 1);
                continuityCounters.put(pid, continuityCount);
                // The counter is already stored, so a third copy is dropped too.
                if (previousContinuityCount == continuityCount) {
                    // Duplicate packet found.
                    tsPacket.setPosition(sampleEnd);
                    return Extractor.RESULT_CONTINUE;
                }

                // The counter wraps, so 15 then 0 is in sequence; 3 then 5 expects 4, so the
                // reader is reset to drop its partial data.
                if (continuityCount != ((previousContinuityCount + 1) & 0xF)) {
                    payloadReader.seek();
                }

                if (adaptationFieldExists) {
                    // The length counts the bytes after it, including the flags byte read next,
                    // hence skipping length - 1.
                    int adaptationFieldLength = tsPacket.readUnsignedByte();
                    // random_access_indicator
                    flags |= (tsPacket.readUnsignedByte() & 0x40) != 0
                            ? 2 : 0;
                    tsPacket.skipBytes(adaptationFieldLength - 1);
                }
                boolean wantsPayloadPassthrough =
                        payloadReaders.indexOfKey(pid) >= 0;
                if (wantsPayloadPassthrough) {
                    // Caps the readable bytes at this packet's end so the reader cannot run into
                    // the next packet; the old limit is restored afterwards.
                    tsPacket.setLimit(sampleEnd);
                    payloadReader.consume(tsPacket, flags);
                    tsPacket.setLimit(limit);
                }
            }
        }

        tsPacket.setPosition(sampleEnd);
        return Extractor.RESULT_CONTINUE;
    }

    @Override
    public void release() {
        logger.i("on release()");
        siMonitor.release();
    }

    /**
     * Stored for init(), which hands it to the SI monitor.
     */
    public void setTuneInformation(Uri tuneUri) {
        this.tuneUri = tuneUri;
    }

    /**
     * Returns the same instance on every call, so the caller keeps a reference for addListener()
     * and setTuneInformation().
     */
    public static class DummyFactory implements ExtractorsFactory {
        public final DvbtScanExtractor extractor;

        public DummyFactory(DvbtScanExtractor extractor) {
            this.extractor = extractor;
        }

        @Override
        public Extractor[] createExtractors() {
            return new Extractor[] { extractor };
        }
    }

    public DvbtScanExtractor() {
        this(new TimestampAdjuster(0));
    }

    public DvbtScanExtractor(TimestampAdjuster timestampAdjuster) {
        Collections.singletonList(timestampAdjuster);
        // Starts empty with limit 0; 480 packets make 90240 bytes.
        tsBuffer = new ParsableByteArray(new byte[480 * TS_PACKET_SIZE], 0);
        new SparseBooleanArray();
        new SparseBooleanArray();
        payloadReaders = new SparseArray<>();
        continuityCounters = new SparseIntArray();
        durationReader = new TsDurationReader();
        pcrPid = C.INDEX_UNSET;
        listeners = new ArrayList<>(1);

        final int workingBufferSize = 65535;
        // Both monitors share payloadReaders and lock with read(); the PSI monitor gets a
        // 65535-byte working buffer.
        psiMonitor = new PsiMonitor(payloadReaders, lock, workingBufferSize);
        siMonitor = new DvbSiMonitor(psiMonitor, payloadReaders, lock);
        siMonitor.reset();
    }

    public void cancel() {
    }
}
