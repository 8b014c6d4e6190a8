/*
 * Reads MPEG-2 transport streams made of 188-byte packets that start with 0x47. Static helpers
 * find packet alignment, test a packet for an audio PES start or a video key frame, pull 33-bit
 * PCR values and convert 90 kHz ticks to time. TsStreamAnalyzer.consume walks packets and hands
 * PAT and PMT sections to PsiParser, which expands bytes into one-bit-per-element arrays, reads
 * fields with binToInt and reports back through PATCallback and PMTCallback. State flows PAT
 * first: updatePAT fills pmtPids and pmtSection, which decide which packets get PMT parsing, and
 * addProgram then sets pcrPid and videoPid. Methods taking a ByteBuffer restore the caller's
 * position on exit.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.android.exoplayer2.C;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TsUtil {

    /**
     * Names ending in Length are mostly field widths in bits, e.g. PIDfieldLength 13 and
     * sectionLengthLength 12, while tsPacketSize, tsPayloadLength and names ending in Size count
     * bytes; CRClength (32 bits) and CRClengthByte (4) give the same CRC in both units.
     */
    public static final int AFLlength = 1;
    public static final int AdditionalCopyInfoFlagLength = 1;
    public static final int AdditionalCopyInfoLength = 7;
    public static final int BAStableID = 74;
    public static final int CAStableID = 1;
    public static final int CATpid = 1;
    public static final int CRClength = 32;
    public static final int CRClengthByte = 4;
    public static final int DIStableID = 0x7E;
    public static final int DITpid = 30;
    public static final int DSMtrickModeFlagLength = 1;
    public static final int DSMtrickModeLength = 8;
    public static final int DataAlignmentIndicatorLength = 1;
    public static final int EISactualPresentTableID = 78;
    public static final int EISotherPresentTableID = 79;
    public static final int EIT_STpid = 18;
    public static final int ESCRlength = 42;
    public static final int ESinfoLengthLength = 12;
    public static final int ESrateFlagLength = 1;
    public static final int ESrateLength = 22;
    public static final int ISOlanguageCodeLength = 24;
    public static final int NISactualTableID = 0x40;
    public static final int NISotherTableID = 0x41;
    public static final int NIT_STpid = 16;
    public static final int OriginalOrCopyLength = 1;
    public static final int PAStableID = 0;
    public static final int PATloopLength = 32;
    public static final int PATpid = 0;
    public static final int PCRLegth = 48;
    public static final int PCR_PIDlength = 13;
    public static final int PCRendBit = 48;
    public static final int PCRextLength = 9;
    public static final int PCRsampleRate = 90;
    public static final int PCRstartBit = 15;
    public static final int PESCRflagLength = 1;
    public static final int PEScrcFlagLength = 1;
    public static final int PEScrcLength = 16;
    public static final int PESextensionFlagLength = 1;
    public static final int PESextensionLength = 42;
    public static final int PESheaderDataLengthLength = 8;
    public static final int PESpacketLengthLength = 16;
    public static final int PESpriorityLength = 1;
    public static final int PESscramblingControlLength = 2;
    public static final int PIDfieldLength = 13;
    public static final int PMStableID = 2;
    public static final int PMTpid = -1;
    public static final int PSIcommonFieldsBinaryLength = 24;
    public static final int PSIcommonFieldsLength = 3;
    public static final int PSImaxPID = 0x1F;
    public static final int PTSdtsFlagsLength = 2;
    public static final int PTSdtsLength = 40;
    public static final int RNTpid = 22;
    public static final int RSStableID = 114;
    public static final int RST_STpid = 19;
    public static final int SDSactualTableID = 0x42;
    public static final int SDSotherTableID = 0x46;
    public static final int SDT_BAT_STpid = 17;
    public static final int SIStableID = 127;
    public static final int SITpid = 0x1F;
    public static final int TDSTpid = 0x02;
    public static final int TDStableID = 112;
    public static final int TDT_TOT_STpid = 20;
    /**
     * Equals 200 packets of 188 bytes.
     */
    public static final int TIMESTAMP_SEARCH_BYTES = 37600;
    public static final int TOStableID = 115;
    public static final int TSCfieldLength = 2;
    public static final int TSDStableID = 0x03;
    public static final int adaptationFieldAndPayload = 0x03;
    public static final int adaptationFieldControlLength = 0x02;
    public static final int adaptationFieldOnly = 0x02;
    public static final int bandSignallingPID = 28;
    public static final int byteBinaryLength = 8;
    public static final int charSize = 8;
    public static final int continuityCounterLength = 4;
    public static final int copyrightLength = 1;
    public static final int descriptorLengthLength = 8;
    public static final int descriptorTagLength = 8;
    public static final int descriptorsLengthLength = 12;
    public static final int durationLength = 24;
    public static final int elementaryPIDlength = 13;
    public static final int eventIDlength = 16;
    public static final int eventNameLengthLength = 8;
    public static final int fieldNotPresent = 0;
    public static final int fieldPresent = 1;
    public static final int intBinaryLength = 32;
    /**
     * The PAT section bits that are not program entries: 40 bits from transport_stream_id through
     * last_section_number plus the 32-bit CRC; analyzePAT subtracts this from the section size to
     * get the program loop length.
     */
    public static final int mandatoryPATfields = 72;
    public static final int mandatoryPMTfields = 40;
    public static final int measurementPID = 29;
    public static final int netSyncPid = 21;
    public static final int networkIDlength = 16;
    /**
     * Starting value of PsiParser.lastTransportStreamId; no parsed 5-bit version (0..31) can equal
     * it.
     */
    public static final int nil = -1;
    /**
     * Highest 13-bit PID; also serves here as the "not chosen yet" value for videoPid, pcrPid and
     * Section.PID, and as a wildcard PID in checkKeyFrame.
     */
    public static final int nullPacketPID = 0x1FFF;
    public static final int packetStartCodePrefix = 0x00_00_01;
    public static final int packetStartCodePrefixLength = 24;
    public static final int programInfoLengthLength = 12;
    public static final int programNumberLength = 16;
    public static final int runningStatusLength = 3;
    public static final int sectionLengthLength = 12;
    public static final int sectionNumLength = 8;
    public static final int serviceIDlength = 16;
    public static final int serviceNameLengthLength = 8;
    public static final int serviceProviderLengthLength = 8;
    public static final int serviceTypeLength = 8;
    public static final int startTimeLength = 40;
    public static final int streamIDlength = 8;
    public static final int streamTypeLength = 8;
    /**
     * Compared directly against signed bytes; 0x47 is below 128, so the byte-to-int comparison
     * holds without masking.
     */
    public static final int syncByte = 0x47;
    public static final int syncByteBinarySize = 8;
    public static final int syncByteSize = 1;
    public static final int syncLost = 3;
    public static final int tableIDlength = 8;
    public static final int textLengthLength = 8;
    public static final int transportStreamIDlength = 16;
    public static final int tsAdaptationFieldHeaderBinaryLength = 16;
    public static final int tsAdaptationFieldHeaderPosition = 6;
    public static final int tsAdaptationFieldHeaderSize = 2;
    public static final int tsHeaderBinaryLength = 32;
    public static final int tsHeaderSize = 4;
    public static final int tsPacketSize = 188;
    public static final int tsPayloadLength = 184;
    public static final int versionNumLength = 5;

    public static final Logger logger = new Logger("AcmeExo", "TsUtil");

    /**
     * Reads bits[start..end) as an unsigned MSB-first number, counting any element other than 1 as
     * 0; e.g. {1,0,1} over 0..3 gives 5. Spans over 63 bits overflow the long.
     */
    public static long binToInt(byte[] bits, int start, int end) {
        long value = 0L;
        for (; start < end; start++) {
            value = (value << 1) | (bits[start] == 1 ? 1 : 0);
        }
        return value;
    }

    /**
     * Subtracts the 90 kHz ticks before converting, so PTS values 90000 apart give 1,000,000 µs
     * and then 1000 ms.
     */
    public static long calcDifferentPtsTimeMs(long startPts, long endPts) {
        return C.usToMs(ptsToUs(endPts - startPts));
    }

    /**
     * Returns true only when the packet at absolute index offset starts a PES with an audio
     * stream_id. It reads with relative gets, so the header, any adaptation field and four PES
     * bytes must lie before the limit or the reads throw; the finally block still restores the
     * caller's position.
     */
    public static boolean checkAudioPes(ByteBuffer buffer, int offset) {
        int pos = buffer.position();
        try {
            ((Buffer) buffer).position(offset);
            // Relies on big-endian order, the ByteBuffer default, so the sync byte lands in the
            // top byte of header.
            int header = buffer.getInt();
            // sync byte, no error, payload unit start, not scrambled, payload present
            if ((header & 0x47_C0_00_D0) != 0x47_40_00_10) {
                return false;
            }
            // Bit 0x20 marks an adaptation field; its first byte is its length not counting
            // itself, so skipping afLen lands on the payload.
            if ((header & 0x20) == 0x20) {
                int afLen = buffer.get() & 0xFF;
                ((Buffer) buffer).position(buffer.position() + afLen);
            }
            // Requires the PES start code 00 00 01; the || chain stops reading at the first
            // mismatching byte.
            if (buffer.get() != 0 || buffer.get() != 0 || buffer.get() != 1) {
                return false;
            }
            int streamId = buffer.get() & 0xFF;
            // audio stream ids are 0xC0..0xDF
            if (streamId < 0xC0 || streamId > 0xDF) {
                return false;
            }
        } finally {
            ((Buffer) buffer).position(pos);
        }
        return true;
    }

    /**
     * Reports a key-frame start when the payload begins 00 00 01 00 (picture start code) with
     * picture_coding_type 1, or begins a PES with a video stream_id (0xE0..0xEF) and the
     * adaptation field's random_access_indicator is set. pid chooses whose indicator counts: a
     * matching PID below 0x1FFF, or any PID when pid is nullPacketPID.
     */
    public static boolean checkKeyFrame(int pid, ByteBuffer buffer, int offset) {
        int pos = buffer.position();
        try {
            ((Buffer) buffer).position(offset);
            int header = buffer.getInt();
            if ((header & 0x47_C0_00_D0) != 0x47_40_00_10) {
                return false;
            }
            // The 13-bit PID sits in bits 8..20 of the big-endian header; e.g. 0x47410011 gives
            // 0x100.
            int packetPid = (header & 0x00_1F_FF_00) >> 8;
            boolean randomAccessInd;
            if ((header & 0x20) == 0x20) {
                int afLen = buffer.get() & 0xFF;
                // Saved before the flags byte is read so the reposition below lands on the payload
                // whichever branch ran.
                int payloadStart = buffer.position() + afLen;
                // The flags byte is read only when afLen > 0, since an empty adaptation field has
                // no flags; 0x40 there is random_access_indicator.
                if (pid < nullPacketPID && pid == packetPid) {
                    if (afLen > 0 && (buffer.get() & 0x40) == 0x40) {
                        if (logger.isEnableD()) {
                            logger.d("found randomAccessInd");
                        }
                        randomAccessInd = true;
                    } else {
                        randomAccessInd = false;
                    }
                } else if (pid == nullPacketPID && afLen > 0 && (buffer.get() & 0x40) == 0x40) {
                    if (logger.isEnableD()) {
                        logger.d("found randomAccessInd but this is maybe not video");
                    }
                    randomAccessInd = true;
                } else {
                    randomAccessInd = false;
                }
                ((Buffer) buffer).position(payloadStart);
            } else {
                randomAccessInd = false;
            }
            if (buffer.get() != 0 || buffer.get() != 0 || buffer.get() != 1) {
                return false;
            }
            int streamId = buffer.get() & 0xFF;
            if (logger.isEnableD()) {
                logger.d("stream id = %x", streamId);
            }
            if (streamId == 0) {
                // picture start code: check picture_coding_type for an I picture
                buffer.get();
                // The skipped byte is the top of temporal_reference; picture_coding_type sits in
                // bits 5..3 of this byte, so type 1 gives 0x08 under mask 0x38, e.g. byte 0x48.
                return (buffer.get() & 0x38) == 8;
            }
            // Only video stream_ids 0xE0..0xEF continue, and for them the answer is just the
            // adaptation field flag read above.
            if ((streamId & 0xF0) != 0xE0) {
                return false;
            }
            if (logger.isEnableD()) {
                logger.d("is video");
            }
            return randomAccessInd;
        } finally {
            ((Buffer) buffer).position(pos);
        }
    }

    /**
     * Accepts a 0x47 only if another 0x47 sits exactly one packet later, which passes over stray
     * 0x47 bytes inside payloads. The bound keeps start + 188 below end, so a range of 188 bytes
     * or fewer returns -1.
     */
    public static int findTsSyncBytePosition(byte[] data, int start, int end) {
        for (; start < end - tsPacketSize; start++) {
            if (data[start] == syncByte && data[start + tsPacketSize] == syncByte) {
                return start;
            }
        }
        return -1;
    }

    /**
     * PTS ticks at 90 kHz; multiplying before dividing keeps precision and the division truncates,
     * e.g. 180000 gives 2000 ms and 45 gives 0 ms.
     */
    public static long ptsToMs(long pts) {
        return pts * 1000L / 90000L;
    }

    /**
     * Same scale in microseconds: 45 ticks give 500 µs.
     */
    public static long ptsToUs(long pts) {
        return pts * 1000000L / 90000L;
    }

    /**
     * Scans the backing array from position to limit, using both as direct array indices, and
     * returns the PCR base of the first packet on pcrPid that carries one, or C.TIME_UNSET. After
     * a sync byte that yields nothing it jumps a whole packet. The buffer's position is never
     * changed, and array() throws for a buffer without an accessible array.
     */
    public static long readFirstPcrValueFromBuffer(ByteBuffer buffer, short pcrPid) {
        int pos = buffer.position();
        int limit = buffer.limit();
        byte[] data = buffer.array();
        while (pos < limit) {
            if (data[pos] != syncByte) {
                pos++;
                continue;
            }
            long pcr = readPcrFromPacket(data, pos, limit, pcrPid);
            if (pcr != C.TIME_UNSET) {
                return pcr;
            }
            pos += tsPacketSize;
        }
        return C.TIME_UNSET;
    }

    /**
     * Mirror of the forward scan: walks back from limit - 1 to position and, after each 0x47 that
     * yields no PCR, steps back 188 bytes, returning the first PCR found going backward.
     */
    public static long readLastPcrValueFromBuffer(ByteBuffer buffer, short pcrPid) {
        int start = buffer.position();
        int limit = buffer.limit();
        byte[] data = buffer.array();
        int pos = limit - 1;
        while (pos >= start) {
            if (data[pos] != syncByte) {
                pos--;
                continue;
            }
            long pcr = readPcrFromPacket(data, pos, limit, pcrPid);
            if (pcr != C.TIME_UNSET) {
                return pcr;
            }
            pos -= tsPacketSize;
        }
        return C.TIME_UNSET;
    }

    /**
     * Needs five bytes (header plus adaptation_field_length) and gives C.TIME_UNSET for a set
     * transport_error_indicator, a PID other than pcrPid or no adaptation field; the sync byte is
     * not rechecked, since both scans call here only at a 0x47. A PCR needs afLen of at least 7
     * (flags byte plus six PCR bytes), seven bytes left after the length byte, and PCR_flag 0x10.
     */
    public static long readPcrFromPacket(byte[] data, int start, int limit, int pcrPid) {
        if (limit - start < 5) {
            return C.TIME_UNSET;
        }
        int pos = start;
        int header = (data[pos++] & 0xFF) << 24;
        header |= (data[pos++] & 0xFF) << 16;
        header |= (data[pos++] & 0xFF) << 8;
        header |= data[pos++] & 0xFF;
        if ((header & 0x00_80_00_00) != 0) {
            return C.TIME_UNSET;
        }
        if ((header & 0x00_1F_FF_00) >> 8 != pcrPid) {
            return C.TIME_UNSET;
        }
        if ((header & 0x20) == 0) {
            return C.TIME_UNSET;
        }
        int afLen = data[pos++] & 0xFF;
        if (afLen >= 7 && limit - pos >= 7) {
            int flags = data[pos++] & 0xFF;
            if ((flags & 0x10) == 0x10) {
                byte[] pcrBytes = new byte[6];
                System.arraycopy(data, pos, pcrBytes, 0, 6);
                return readPcrValueFromPcrBytes(pcrBytes);
            }
        }
        return C.TIME_UNSET;
    }

    /**
     * Keeps only the 33-bit program_clock_reference_base: bytes 0..3 give its top 32 bits and the
     * top bit of byte 4 its last, dropping the reserved bits and 9-bit extension, so the result is
     * in 90 kHz ticks like a PTS. E.g. 00 00 00 01 80 gives 2 + 1 = 3.
     */
    public static long readPcrValueFromPcrBytes(byte[] pcrBytes) {
        return (pcrBytes[0] & 0xFFL) << 25 | (pcrBytes[1] & 0xFFL) << 17 | (pcrBytes[2] & 0xFFL) << 9
                | (pcrBytes[3] & 0xFFL) << 1 | (pcrBytes[4] & 0xFFL) >> 7;
    }

    /**
     * Inverse of binToInt: writes the low bitCount bits MSB first, e.g. toBinary(5, 4) gives
     * {0,1,0,1}; consume uses it with 32 to expand a packet header.
     */
    public static byte[] toBinary(int value, int bitCount) {
        byte[] bits = new byte[bitCount];
        for (int i = 0; i < bitCount; i++) {
            bits[bitCount - i - 1] = getBit(value, i);
        }
        return bits;
    }

    public static byte getBit(int value, int position) {
        return (byte) ((value >> position) & 1);
    }

    /**
     * Implementers return whether stored state changed; the map passed in is program_number to PMT
     * PID, despite its name.
     */
    public interface PATCallback {
        boolean updatePAT(int tsID, short version, SparseIntArray esMap);
    }

    /**
     * addProgram receives elementary PID to esType code as built in analyzePMT; updatePcrPid is
     * called for every PMT section of at least nine bytes, before the version and section-number
     * checks.
     */
    public interface PMTCallback {
        boolean addProgram(int tsID, short version, int serviceID, short pcrPID, SparseIntArray esMap);
        void updatePcrPid(short pcrPid);
    }

    public static class TsHeader {
        public byte transportErrorIndicator;
        public byte payloadStartIndicator;
        public byte transportPriority;
        public short PID;
        public byte tranportScramblingControl;
        public byte adaptationFieldControl;
        public byte continuityCounter;
    }

    public static class PSI {
        public short tableID;
        public byte SSI;
        public int sectionLength;
    }

    /**
     * programNum is ignored; version -1 cannot match a parsed 5-bit version.
     */
    public static class DvbProgram {
        public DvbProgram(int programNum) {
        }
        public short version = -1;
        public short tsID;
        public short pcrPID;
        public SparseIntArray esMap;
    }

    /**
     * updatePAT passes the PAT version as id, so tsId holds that version and is what later PATs
     * are compared with.
     */
    public static class TransportStream {
        public TransportStream(short id) {
            tsId = id;
        }
        public final short tsId;
        public SparseIntArray PATmap;
    }

    /**
     * PID nullPacketPID means no PMT PID is pinned, so consume accepts PMTs from any listed PID;
     * version -1 makes the first PMT seen differ from any 5-bit version.
     */
    public static class Section {
        public Section(short id) {
            tsID = id;
        }
        public final short tsID;
        public short PID = nullPacketPID;
        public byte version = -1;
    }

    /**
     * Collects PAT and PMT results for one stream: consume feeds packets to psiParser, which calls
     * back into updatePAT and addProgram.
     */
    public static class TsStreamAnalyzer implements PATCallback, PMTCallback {

        public final PsiParser psiParser;
        public short videoPid;
        public short pcrPid;
        /**
         * When set, findFirstKeyframe also accepts the first PCR-carrying packet on the PID, not
         * only a random-access start.
         */
        public boolean nonKeyFrame;
        /**
         * -1 means no program chosen; otherwise updatePAT pins pmtSection to the PMT PID of the
         * program_number equal to it.
         */
        public int serviceId;
        /**
         * Lets consume parse PMT sections found on PIDs the PAT did not list.
         */
        public boolean multiProgram;

        public SparseArray<TransportStream> transportStreams = new SparseArray<>();
        public ArrayList<Integer> pmtPids = new ArrayList<>();
        public SparseArray<DvbProgram> programs = new SparseArray<>();
        public Section pmtSection;

        public TsStreamAnalyzer(){
            this(false);
        }

        public TsStreamAnalyzer(boolean multiProgram) {
            this.multiProgram = multiProgram;
            videoPid = nullPacketPID;
            pcrPid = nullPacketPID;
            serviceId = -1;

            psiParser = new PsiParser();
        }

        /**
         * True until videoPid is set, which addProgram does when a PMT lists a video stream.
         */
        public boolean needMoreData() {
            return videoPid == nullPacketPID;
        }

        /**
         * Takes effect only at the next PAT change, because only updatePAT reads serviceId to pin
         * the PMT PID.
         */
        public void setServiceIdForMultiProgram(int serviceId) {
            this.serviceId = serviceId;
        }

        public void setNonKeyframe() {
            this.nonKeyFrame = true;
        }
        public boolean isNonKeyFrame() {
            return nonKeyFrame;
        }

        @Override
        public boolean updatePAT(int tsID, short version, SparseIntArray esMap) {

            // A PAT counts as new when its tsID is unknown or the stored value (the PAT version)
            // differs; e.g. a version 3 PAT after version 2 on the same tsID rebuilds everything
            // below.
            boolean needUpdate = transportStreams.indexOfKey(tsID) < 0 ||
                                 transportStreams.get(tsID).tsId != version;
            if (!needUpdate) {
                return false;
            }

            TransportStream ts = new TransportStream(version);
            ts.PATmap = esMap;
            transportStreams.put(tsID, ts);

            // pmtPids is rebuilt from the maps of every known transport stream, not only this one.
            pmtPids.clear();

            // A fresh Section resets PID to nullPacketPID and version to -1, so PMTs are parsed
            // again after any PAT change.
            pmtSection = new Section((short) tsID);

            for (int i = 0; i < transportStreams.size(); i++){
                // This local shadows the field, which is why the field is written through this.
                SparseIntArray pmtPids = transportStreams.valueAt(i).PATmap;
                for (int j = 0; j < pmtPids.size(); j++) {
                    this.pmtPids.add(pmtPids.valueAt(j));
                    // With a serviceId set, the PMT PID of the matching program_number is pinned
                    // so consume ignores other programs' PMTs; with no match PID stays
                    // nullPacketPID and any listed PMT is taken.
                    if (this.serviceId != -1) {
                        int progNumber = pmtPids.keyAt(j);
                        if (this.serviceId == progNumber) {
                            int pmtPid = pmtPids.valueAt(j);
                            pmtSection.PID = (short) pmtPid;
                        }
                    }
                }
            }

            return true;
        }

        @Override
        public boolean addProgram(int tsID, short version, int serviceID, short pcrPID, SparseIntArray esMap) {
            DvbProgram program;

            // Programs are keyed by program_number; a PMT whose version is unchanged is ignored.
            boolean needUpdate = programs.indexOfKey(serviceID) < 0 ||
                    programs.get(serviceID).version != version;

            if (!needUpdate) {
                return false;
            }

            logger.i("update PMT(%d)", serviceID);

            program = programs.get(serviceID);

            if (program == null) {
                program = new DvbProgram(serviceID);
                programs.put(serviceID, program);
            }

            program.version = version;
            program.tsID = (short) tsID;
            program.pcrPID = pcrPID;
            program.esMap = esMap;

            setPcrPid(pcrPID);

            // isSupportedStream passes only the video codes 1, 2 and 4, as the audio codes 256,
            // 512 and 1024 have a zero low byte. SparseIntArray iterates keys in ascending order,
            // so videoPid ends as the highest-numbered video elementary PID in this PMT.
            for(int i = 0; i < esMap.size(); i++) {
                if (PsiParser.isSupportedStream(esMap.valueAt(i))) {
                    short esPid = (short) esMap.keyAt(i);
                    int esDecType = esMap.valueAt(i);
                    setVideoPid(esPid);
                }
            }

            return false;
        }

        @Override
        public void updatePcrPid(short pcrPid) {
            setPcrPid(pcrPid);
        }

        public final void setPcrPid(short pcrPid) {
            this.pcrPid = pcrPid;
        }

        public final void setVideoPid(short videoPID) {
            this.videoPid = videoPID;
        }

        /**
         * Returns the absolute buffer index of the first packet on esPid whose adaptation field
         * has random_access_indicator with payload_unit_start set, or, in nonKeyFrame mode,
         * PCR_flag set; otherwise -1. Packets are taken in fixed 188-byte steps from the first
         * 0x47 with no resync, only while a full packet remains.
         */
        public int findFirstKeyframe(ByteBuffer payload, short esPid) {
            int pos = payload.position();
            int cur;

            try {

                // sync byte
                while (payload.position() < payload.limit() && payload.get() != syncByte) {
                }
                ((Buffer) payload).position(payload.position() - 1);
                // The search loop consumed the 0x47, so stepping back one byte leaves cur at the
                // packet start; with no 0x47 the position sits one byte before the limit and no
                // packet fits.
                cur = payload.position();

                while (payload.limit() - payload.position() >= tsPacketSize) {

                    int header = payload.getInt();

                    boolean transportErrorIndicator
                            = (header & 0x00_80_00_00) != 0;
                    if (!transportErrorIndicator) {
                        int pid = (header & 0x00_1F_FF_00) >> 8;
                        boolean payloadUnitStartIndicator = (header & 0x00_40_00_00) != 0;
                        boolean AFlag = (header & 0x00_00_00_20) != 0;

                        if (pid == esPid && AFlag) {
                            // adaptationFieldLength
                            payload.get();
                            // The flags byte follows the length byte; 0x40 is
                            // random_access_indicator and 0x10 PCR_flag.
                            byte adaptationFieldFlags = payload.get();

                            boolean randomAccessInd  = (adaptationFieldFlags & 0x40) != 0;
                            boolean pcrFlag          = (adaptationFieldFlags & 0x10) != 0;

                            if (randomAccessInd && payloadUnitStartIndicator) {
                                return cur;
                            }

                            if (nonKeyFrame && pcrFlag) {
                                return cur;
                            }
                        }
                    }

                    // Advancing from cur rather than from the current position skips the unread
                    // rest of the packet.
                    cur += tsPacketSize;
                    ((Buffer) payload).position(cur);
                }

            } finally {
                ((Buffer) payload).position(pos);
            }

            cur = -1;

            return cur;
        }

        /**
         * Runs every whole packet from the first 0x47 through the PAT/PMT path in fixed 188-byte
         * steps and restores the caller's position on exit; a section read that runs past the
         * limit throws BufferUnderflowException.
         */
        public void consume(ByteBuffer payload) throws BufferUnderflowException {

            int pos = payload.position();

            try {

                // sync byte
                while (payload.position() < payload.limit() && payload.get() != syncByte) {
                }
                ((Buffer) payload).position(payload.position() - 1);

                int cur = payload.position();

                while (payload.limit() - payload.position() >= tsPacketSize) {

                    // parseHeader reads fields by bit index from this 32-element array.
                    TsHeader header = parseHeader(toBinary(payload.getInt(), tsHeaderBinaryLength));

                    if (header.transportErrorIndicator != 1) {
                        byte adaptationFieldControl = header.adaptationFieldControl;

                        // Control bit 1 means a payload is present and bit 2 an adaptation field,
                        // skipped by its length byte; packets without payload are passed over.
                        if ((adaptationFieldControl & 1) == 1) {
                            if ((adaptationFieldControl & 2) == 2) {
                                int afLen = 0xFF & payload.get();
                                ((Buffer) payload).position(payload.position() + afLen);
                            }

                            // At a section start the first payload byte is pointer_field, the
                            // count of bytes to skip before the new section begins.
                            if (header.payloadStartIndicator == 1) {
                                byte pointerField = payload.get();
                                if (pointerField > 0) {
                                    ((Buffer) payload).position(payload.position() + pointerField);
                                }
                            }

                            // Peeks table_id and steps back, because parsePsi must read it again
                            // as the section's first byte.
                            byte tableId = payload.get();
                            ((Buffer) payload).position(payload.position() - 1);

                            // PID 0 carries the PAT. pmtPids is filled only by updatePAT, which
                            // also creates pmtSection, so pmtSection is set whenever the next
                            // branch runs.
                            if (header.PID == PATpid) {
                                psiParser.analyzePAT(header, payload, this);
                            } else if (pmtPids.contains((int) header.PID)) {
                                // Only table_id 2 (a PMT) is parsed, and only from the pinned PID
                                // once one is chosen.
                                if ((pmtSection.PID == nullPacketPID || pmtSection.PID == header.PID)
                                        && tableId == PMStableID) {
                                    psiParser.analyzePMT(header, payload, pmtSection, this);
                                }
                            } else if (multiProgram && header.payloadStartIndicator == 1
                                    && tableId == PMStableID) {
                                // In multiProgram mode a section start with table_id 2 on an
                                // unlisted PID is parsed as a PMT even before any PAT, using a
                                // Section with tsID 0 if none exists.
                                if (pmtSection == null) {
                                    pmtSection = new Section((short) 0x0);
                                }

                                psiParser.analyzePMT(header, payload, pmtSection, this);
                            }
                        }
                    }

                    cur += tsPacketSize;
                    ((Buffer) payload).position(cur);
                }
            } finally {
                ((Buffer) payload).position(pos);
            }
        }

        /**
         * Bit indexes follow the header MSB first: 0..7 sync byte (unused), 8
         * transport_error_indicator, 9 payload_unit_start_indicator, 10 priority, 11..23 PID,
         * 24..25 scrambling, 26..27 adaptation_field_control, 28..31 continuity_counter; e.g.
         * 0x47400011 yields PID 0, control 1, counter 1.
         */
        public final TsHeader parseHeader(byte[] payload) {
            TsHeader header = new TsHeader();
            header.transportErrorIndicator = payload[8];
            header.payloadStartIndicator = payload[9];
            header.transportPriority = payload[10];
            header.PID = (short) binToInt(payload, 11, 24);
            header.tranportScramblingControl = (byte) binToInt(payload, 24, 26);
            header.adaptationFieldControl = (byte) binToInt(payload, 26, 28);
            header.continuityCounter = (byte) binToInt(payload, 28, 32);
            return header;
        }
    }

    public static class Parser {

        /**
         * Expands the first byteLength values, each taken as 0..255, into byteLength * 8 bits, MSB
         * first and first value first, by filling from the end; e.g. {0xA0} gives 1,0,1,0,0,0,0,0.
         */
        public byte[] packBits(int[] array, int byteLength) {
            byte[] bits = new byte[byteLength * byteBinaryLength];

            int bc = 0;
            for (int j = byteLength - 1; j >= 0; j--) {
                for (int i = 0; i < byteBinaryLength; i++) {
                    bits[bits.length - bc - 1] = getBit(array[j], i);
                    ++bc;
                }
            }

            return bits;
        }

        /**
         * Masking with 0xFF makes bytes unsigned, e.g. (byte) 0xB0 becomes 176 rather than -80.
         */
        public int[] toIntArray(byte[] array) {
            int[] intArray = new int[array.length];
            for(int i = 0, j = 0; i < intArray.length; i++, j++)
                intArray[i] = (array[j] & 0xFF);
            return intArray;
        }
    }

    public static class PsiParser extends Parser {

        /**
         * analyzePAT builds a program map only when this differs from the PAT version; at its
         * starting value nil no 5-bit version matches.
         */
        public short lastTransportStreamId = nil;

        /**
         * Takes the esType codes made in analyzePMT: only the low byte is tested, so 1, 2 and 4
         * pass while 0, 256, 512 and 1024 fail.
         */
        public static boolean isSupportedStream(int streamType) {
            byte streamCandidate = (byte)(streamType & 0xff);
            return streamCandidate == 0 ? false : true;
        }

        /**
         * Consumes the three bytes table_id, flags and section_length; e.g. 02 B0 17 gives tableID
         * 2, SSI 1 and sectionLength 23, the low four bits of 0xB0 being the length's top bits.
         * Leaves payload at the first byte after section_length.
         */
        public final PSI parsePsi(ByteBuffer payload) {
            PSI psi = new PSI();

            int a = (payload.get() << 16) & 0x00_FF_00_00;
            int b = (payload.get() << 8) & 0x00_00_FF_00;
            int c = payload.get() & 0x00_00_00_FF;
            int field = a | b | c;

            byte[] array = new byte[PSIcommonFieldsBinaryLength];
            for (int i = 0; i < array.length; i++) {
                array[array.length - i - 1] = getBit(field, i);
            }

            psi.tableID = (short) binToInt(array, 0, 8);
            psi.SSI = (byte) binToInt(array, 8, 9);
            psi.sectionLength = (int) binToInt(array, 12, 24);
            return psi;
        }

        public boolean analyzePAT(TsHeader header, ByteBuffer payload, PATCallback callback) {
            PSI psi = parsePsi(payload);
            // Under 40 bits (5 bytes) the fixed fields through last_section_number are incomplete.
            if (psi.sectionLength * byteBinaryLength < 40) {
                return false;
            }
            // Copies section_length bytes including the trailing CRC; get throws
            // BufferUnderflowException if fewer remain.
            byte[] copyOfSection = new byte[psi.sectionLength];
            payload.get(copyOfSection);

            byte[] packedBits = packBits(toIntArray(copyOfSection), psi.sectionLength);

            // Bit offsets after section_length: 0..15 transport_stream_id, 18..22 version, 23
            // current_next_indicator, 24..31 section_number, 32..39 last_section_number.
            int tsID = (int) binToInt(packedBits, 0, 16);

            short version = (short) binToInt(packedBits, 18, 23);
            byte current = packedBits[23];

            int section_number = (int) binToInt(packedBits, 24, 32);
            int last_section_number = (int) binToInt(packedBits, 32, 40);

            // Only a current, single-section PAT is accepted.
            if (current == 0 || section_number != 0 || last_section_number != 0) {
                logger.w("Not support multi section");
                return false;
            }

            int pos = 40;
            // Entry bits exclude the fixed and CRC bits; e.g. section_length 13 gives 104 - 72 =
            // 32 bits, one entry.
            int programAreaBits = (psi.sectionLength * byteBinaryLength) - mandatoryPATfields;

            if (lastTransportStreamId != version) {
                SparseIntArray esMap = new SparseIntArray();

                for (int i = 0; i < programAreaBits; i += PATloopLength) {
                    // Each 32-bit entry is program_number (16), reserved (3) and PID (13);
                    // arguments evaluate left to right, so pos is read before pos += advances it.
                    // A repeated program_number keeps the later PID.
                    int program_number = (int) binToInt(packedBits, pos, pos += programNumberLength);
                    pos += 3;
                    int program_map_pid = (int) binToInt(packedBits, pos, pos += PIDfieldLength);

                    esMap.put(program_number, program_map_pid);
                }

                return callback.updatePAT(tsID, version, esMap);
            }

            return false;
        }

        /**
         * Parses one PMT section at payload's position, reporting the PCR PID each time but the
         * stream list only when version differs from section.version; section then records this
         * PID and version so repeats are skipped. Returns true only when addProgram was called.
         */
        public boolean analyzePMT(TsHeader header, ByteBuffer payload, Section section, PMTCallback callback) {
            PSI psi = parsePsi(payload);
            int sectionLength = psi.sectionLength;
            // A section_length that would not fit after the 4-byte header is cut to 184 bytes, so
            // at most one packet's worth is read.
            if ((sectionLength + tsHeaderSize) > tsPacketSize) {
                sectionLength = tsPayloadLength;
            }
            // 72 bits (9 bytes) cover the fields through program_info_length.
            if (sectionLength * byteBinaryLength < 72) {
                return false;
            }
            byte[] copyOfSection = new byte[sectionLength];
            payload.get(copyOfSection);

            byte[] packedBits = packBits(toIntArray(copyOfSection), sectionLength);

            // program_number, passed to addProgram as its serviceID.
            int progNumber = (int) binToInt(packedBits, 0, 16);

            byte version = (byte) binToInt(packedBits, 18, 23);
            byte current = packedBits[23];

            byte section_number = (byte) binToInt(packedBits, 24, 32);
            byte last_section_number = (byte) binToInt(packedBits, 32, 40);

            // PCR_PID
            short pcrPid = (short) binToInt(packedBits, 43, 56);
            // Reported before the section checks, so even a rejected multi-section PMT updates the
            // PCR PID.
            callback.updatePcrPid(pcrPid);

            // program_info_length; pos below skips those descriptor bytes to reach the first
            // stream entry.
            short infoLength = (short) (binToInt(packedBits, 60, 72));

            if (current == 0 || section_number != 0 || last_section_number != 0) {
                logger.w("Not support multi section");
                return false;
            }

            int pos = 72 + infoLength * byteBinaryLength;

            if (version != section.version) {

                SparseIntArray esMap = new SparseIntArray();

                // The last 32 bits are the CRC, and an entry is read only if its fixed 40 bits fit
                // before it; e.g. section_length 18 with no program descriptors gives 144 - 32 =
                // 112, one entry from bit 72 to 112.
                int endOfProgramArea = (sectionLength * byteBinaryLength) - CRClength;

                while (pos >= 0 && pos + 40 <= endOfProgramArea) {

                    // stream_type
                    int streamType = (int) binToInt(packedBits, pos, pos += streamTypeLength);

                    pos += 3;
                    // elementary_PID
                    int elementaryPid = (int) binToInt(packedBits, pos, pos += elementaryPIDlength);

                    pos += 4;
                    // ES_info_length
                    int infoLen = (int) binToInt(packedBits, pos, pos += ESinfoLengthLength);

                    // ES descriptors are skipped by their byte length.
                    pos += infoLen * byteBinaryLength;

                    int esType;
                    // Video types map to 1, 2 and 4, audio to 256, 512 and 1024, the rest to 0;
                    // isSupportedStream relies on only the video codes having a nonzero low byte.
                    switch (streamType) {
                        case 0x02: // MPEG-2 video
                            esType = 1;
                            break;
                        case 0x03: // MPEG-1 audio
                        case 0x04: // MPEG-2 audio
                            esType = 256;
                            break;
                        case 0x0F: // AAC
                        case 0x11: // AAC
                            esType = 1024;
                            break;
                        case 0x1B: //H.264/AVC
                            esType = 2;
                            break;
                        case 0x24: // HEVC
                            esType = 4;
                            break;
                        case 0x81: // AC3
                        case 0x83:
                        case 0x84:
                        case 0x87:
                            esType = 512;
                            break;
                        default:
                            esType = 0;
                            break;
                    }

                    // A repeated elementary PID keeps the later type.
                    esMap.put(elementaryPid, esType);
                }

                // Pinning this PID makes consume accept PMTs only from it until the next PAT
                // change.
                section.PID = header.PID;
                section.version = version;

                callback.addProgram(section.tsID, version, progNumber, pcrPid, esMap);
                return true;
            }

            return false;
        }
    }
}
