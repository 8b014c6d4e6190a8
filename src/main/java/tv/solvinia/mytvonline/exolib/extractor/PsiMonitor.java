/*
 * Scans a transport stream's PSI tables to learn its programs and streams. init registers a PAT
 * section reader on PID 0 in the shared pidReaders map. Each new PAT version makes PatReader
 * register one PmtReader per program; in filter-by-number mode it registers one for the wanted
 * program, falling back to the first. Each PmtReader parses one PMT into a Psi.Pmt, stores it in
 * pmtMap, reports it to siMonitor and unregisters itself. psiState moves to 1 after init, to 2
 * once a PAT yields PMT readers, and to 3 with onPsiDone when none are pending.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.util.SparseArray;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.SectionPayloadReader;
import com.google.android.exoplayer2.extractor.ts.SectionReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import tv.solvinia.mytvonline.exolib.util.CloseableLock;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class PsiMonitor {
    public static final Logger logger = new Logger("SampleExo", "PsiMonitor");

    // filter mode selecting a single program by its number
    private static final int FILTER_TYPE_BY_NUMBER = 1;
    // PID value meaning "no PMT PID"
    private static final int PID_NONE = 0x2000;

    /**
     * Map from PID to payload reader, passed in by the caller; the readers here add and remove
     * their own entries, and init does so under lock.
     */
    public final SparseArray<TsPayloadReader> pidReaders;
    public final ReentrantLock lock;

    public int programNumber;
    /**
     * PMT readers still waiting for their section, keyed by PMT PID; when it is empty, every PMT
     * registered from the current PAT has been parsed.
     */
    public final SparseArray<PmtReader> pmtReaders;
    /**
     * Latest parsed PMT for each program number.
     */
    public final SparseArray<Psi.Pmt> pmtMap;

    /**
     * Set to 1 by init, 2 after a PAT registered PMT readers, and 3 when every registered PMT was
     * parsed.
     */
    public int psiState;
    public int networkPid;
    public SiMonitor siMonitor;
    public int filterMode;

    public PsiMonitor(SparseArray<TsPayloadReader> pidReaders, ReentrantLock lock, int programNumber) {
        this.pidReaders = pidReaders;
        this.lock = lock;
        this.programNumber = programNumber;

        this.pmtReaders = new SparseArray<>();
        this.pmtMap = new SparseArray<>();
    }

    public Psi.Pmt findPmtMap(int prog_number) {
        return pmtMap.get(prog_number);
    }

    /**
     * A prog_number of 0xffff keeps the number given to the constructor. This method must run
     * before any PMT is parsed, because PmtReader calls the siMonitor it sets.
     */
    public void init(SiMonitor monitor, int mode, int prog_number) {
        siMonitor = monitor;
        filterMode = mode;
        if (prog_number != 0xffff) {
            programNumber = prog_number;
        }

        // PAT Filter(0x00)
        try (CloseableLock ignored = CloseableLock.lock(lock)) {
            logger.i("Filter PAT");
            pidReaders.put(0x00, new SectionReader(new PatReader()));
        }
        psiState = 0x01;
    }

    public void release() {}

    public boolean isPsiScanDone() {
        return psiState == 0x03;
    }

    public class PatReader implements SectionPayloadReader {
        public final ParsableBitArray bitBuffer;
        /**
         * Starts at 0xff, which no 5-bit version equals, so the first PAT is always handled.
         */
        public int lastVersion;

        public PatReader() {
            this.bitBuffer = new ParsableBitArray(new byte[4]);
            this.lastVersion = 0xff;
        }

        @Override
        public void consume(ParsableByteArray sectionData) {
            int tableId = sectionData.readUnsignedByte();
            if (tableId != 0x00) {
                return;
            }
            // Skips section length and transport_stream_id after table_id.
            sectionData.skipBytes(4);

            int patVersion = sectionData.readUnsignedByte();
            // The version occupies bits 1 to 5, between the reserved bits and
            // current_next_indicator; the two skipped bytes are section_number and
            // last_section_number.
            patVersion = (patVersion & 0x3e) >> 1;
            sectionData.skipBytes(2);

            // Repeated copies of the same PAT version are ignored, so readers are not registered
            // twice.
            if (patVersion == lastVersion) {
                return;
            }

            logger.i("On PAT[0x%x]", patVersion);
            lastVersion = patVersion;

            // Each remaining 4-byte entry holds program_number (16 bits), 3 reserved bits and a
            // 13-bit PID.
            int pmtEntryNum = sectionData.bytesLeft() / 4;
            int filteredPmtPid = PID_NONE;
            int firstPmtPid = PID_NONE;

            for (int i = 0; i < pmtEntryNum; i ++) {
                sectionData.readBytes(bitBuffer, 4);

                int programNum = bitBuffer.readBits(16);
                bitBuffer.skipBits(3);
                if (programNum == 0) {
                    // network PID (0)
                    networkPid = bitBuffer.readBits(13);
                } else {
                    // Program map PID (13)
                    int pmtPid = bitBuffer.readBits(13);
                    if (firstPmtPid == PID_NONE) {
                        firstPmtPid = pmtPid;
                    }
                    // In filter-by-number mode only the first entry with the wanted program number
                    // gets a reader, and filteredPmtPid is set only for it, so later entries are
                    // skipped. In other modes every program gets a reader.
                    if (filterMode == FILTER_TYPE_BY_NUMBER) {
                        if (programNum != programNumber || filteredPmtPid != PID_NONE) {
                            continue;
                        }
                        logger.i("filtering PMT 0x%x", pmtPid);
                        PmtReader pmtReader = new PmtReader(pmtPid);
                        pidReaders.put(pmtPid, new SectionReader(pmtReader));
                        pmtReaders.put(pmtPid, pmtReader);
                    } else {
                        logger.i("filtering PMT 0x%x", pmtPid);
                        PmtReader pmtReader = new PmtReader(pmtPid);
                        pidReaders.put(pmtPid, new SectionReader(pmtReader));
                        pmtReaders.put(pmtPid, pmtReader);
                    }
                    filteredPmtPid = pmtPid;
                }
            }

            // With no match, the first program's PMT is read instead; for example, asking for
            // program 5 in a PAT listing 1 and 2 reads program 1's PMT.
            if ((filterMode == FILTER_TYPE_BY_NUMBER) && (filteredPmtPid == PID_NONE)) {
                logger.i("Select first PMT");
                if (firstPmtPid == PID_NONE) {
                    logger.w("No has first PMT");
                } else {
                    PmtReader pmtReader = new PmtReader(firstPmtPid);
                    pidReaders.put(firstPmtPid, new SectionReader(pmtReader));
                    pmtReaders.put(firstPmtPid, pmtReader);
                }
            }

            // psiState advances only when some PMT reader is pending, so a PAT with no programs
            // leaves the scan at 1.
            if(pmtReaders.size() == 0) {
                logger.w("Empty ES in PAT!");
            } else {
                psiState  = 0x02;
            }

            // In filter-by-number mode the PAT reader stays registered, so a new PAT version
            // registers readers again; in other modes it is removed after the first PAT it
            // handles.
            if (filterMode != FILTER_TYPE_BY_NUMBER) {
                pidReaders.remove(0x00); // unregister PAT reader
            }
        }

        @Override
        public void init(TimestampAdjuster ta, ExtractorOutput ex, TsPayloadReader.TrackIdGenerator idGenerator) { }
    }

    public class PmtReader implements SectionPayloadReader {
        public final int pid;
        public final ParsableBitArray bitBuffer;

        public int pcrPid;

        public PmtReader(int pid) {
            this.pid = pid;
            this.bitBuffer = new ParsableBitArray(new byte[5]);
        }

        @Override
        public void consume(ParsableByteArray data) {
            // Only program map sections are parsed.
            int tableId = data.readUnsignedByte();
            if (tableId != 0x02) {
                return;
            }

            // After the section length come program_number, then the version byte decoded as in
            // the PAT, then section_number and last_section_number.
            data.skipBytes(2);
            int programNumber = data.readUnsignedShort();
            int version = data.readUnsignedByte();
            version = (version & 0x3e) >> 1;
            data.skipBytes(2);

            // Program informations
            data.readBytes(bitBuffer, 2);
            bitBuffer.skipBits(3);
            pcrPid = bitBuffer.readBits(13);
            data.readBytes(bitBuffer, 2);
            bitBuffer.skipBits(4);
            int programInfoLength = bitBuffer.readBits(12);
            data.skipBytes(Math.min(programInfoLength, data.bytesLeft()));
            logger.i("On PMT 0x%x : ProgNumber(%d), PCR(0x%x)", pid, programNumber, pcrPid);

            pmtMap.remove(programNumber); // erase previous pmt
            // A fresh Pmt replaces any earlier one for this program number.
            Psi.Pmt pmt = new Psi.Pmt(programNumber); // make new pmt
            pmt.progInfoLength = programInfoLength;
            pmt.pcrPid = pcrPid;
            pmt.version = version;

            int remainingEntriesLength = data.bytesLeft();
            // Each stream entry is a 5-byte header (stream_type, elementary PID and
            // ES_info_length) followed by that many descriptor bytes, clamped to what remains.
            while (remainingEntriesLength >= 5) {
                // Program element informations
                data.readBytes(bitBuffer, 5);
                int streamIdentify = bitBuffer.readBits(8);
                bitBuffer.skipBits(3);
                int elementaryPid = bitBuffer.readBits(13);
                bitBuffer.skipBits(4);
                int descriptorsLength = Math.min(bitBuffer.readBits(12), data.bytesLeft());
                int descriptorStartPosition = data.getPosition();
                int descriptorEndPosition = descriptorStartPosition + descriptorsLength;

                int streamType = -1;
                String language = null;
                List<TsPayloadReader.DvbSubtitleInfo> dvbSubs = null;
                List<TsPayloadReader.TtxSubtitleInfo> ttxSubs = null;

                if (data.getPosition() < descriptorEndPosition) {
                    int descriptorTag;
                    // Descriptors are tag and length pairs; one that would run past the entry's
                    // descriptor area ends the loop.
                    while (descriptorEndPosition - data.getPosition() >= 2) {
                        descriptorTag = data.readUnsignedByte();
                        int descriptorLength = data.readUnsignedByte();
                        int descriptorEnd = data.getPosition() + descriptorLength;
                        if (descriptorEnd > descriptorEndPosition) {
                            break;
                        }

                        // Several descriptors may set streamType, and the last one in the entry
                        // wins.
                        if (descriptorTag == 0x05 && descriptorLength >= 4) { // ISO 13818-1: registration_descriptor
                            long formatIdentifier = data.readUnsignedInt();
                            if (formatIdentifier == 0x41432D33L) { // "AC-3"
                                streamType = 0x81;
                            } else if (formatIdentifier == 0x45414333L) { // "EAC3"
                                streamType = 0x87;
                            } else if (formatIdentifier == 0x41432D34L) { // "AC-4"
                                streamType = 0xac;
                            } else if (formatIdentifier == 0x48455643L) { // "HEVC"
                                streamType = 0x24;
                            }
                        } else if (descriptorTag == 0x6a) { // DVB AC3 Descriptor
                            streamType = 0x81;
                        } else if (descriptorTag == 0x7a) { // DVB E-AC3 Descriptor
                            streamType = 0x87;
                        } else if (descriptorTag == 0x7f && descriptorLength >= 1) { // DVB extension descriptor
                            if (data.readUnsignedByte() == 0x15) { // AC-4 descriptor
                                streamType = 0xac;
                            }
                        } else if (descriptorTag == 0x7b) { // DVB DTS Descriptor
                            streamType = 0x8a;
                        } else if (descriptorTag == 0x0a && descriptorLength >= 3) { // ISO639 Language Descriptor
                            language = data.readString(3).trim();
                        } else if (descriptorTag == 0x59) { // DVB SUBTITLING DESCRIPTOR(0x59)
                            dvbSubs = new ArrayList<>();
                            // Each subtitling entry is 8 bytes: a 3-byte language, the subtitling
                            // type, and 4 bytes passed on as composition data.
                            while (descriptorEnd - data.getPosition() >= 8) {
                                String dvbSubLan = data.readString(3).trim();
                                int subType = data.readUnsignedByte();
                                byte[] composition = new byte[4];
                                data.readBytes(composition, 0, 4);
                                dvbSubs.add(new TsPayloadReader.DvbSubtitleInfo(dvbSubLan, subType, composition));
                            }
                            streamType = 0x59;
                        } else if (descriptorTag == 0x56) { // TELETEXT_DESCRIPTOR
                            // ETSI EN 300 468
                            ttxSubs = new ArrayList<>();
                            // Each teletext entry is 5 bytes, and only entries whose type byte has
                            // 2 in its upper five bits are kept. For those, extra holds the low
                            // three bits of that byte and the byte after it.
                            while (descriptorEnd - data.getPosition() >= 5) {
                                String ttxLan = data.readString(3).trim();
                                int subType = data.readUnsignedByte();
                                int magazine_number = data.readUnsignedByte();
                                byte[] extra = new byte[2];
                                if ((subType & 0xF8) != 0x10) {
                                    continue;
                                }

                                extra[0] = (byte)(subType & 0x7); // page_number(high byte)
                                extra[1] = (byte)(magazine_number & 0xFF); // page_number(lo byte)
                                ttxSubs.add(new TsPayloadReader.TtxSubtitleInfo(ttxLan, 2, extra));
                            }

                            streamType = 0x56;
                        }

                        // Skipping to the descriptor's end keeps the loop aligned whether its body
                        // was read fully, partly or not at all.
                        data.skipBytes(descriptorEnd - data.getPosition());
                    }
                    // Trailing bytes too short for a descriptor header are skipped here.
                    data.setPosition(descriptorEndPosition);
                }

                // The entry's raw descriptor bytes are copied into the EsInfo alongside the parsed
                // fields.
                TsPayloadReader.EsInfo esInfo = new TsPayloadReader.EsInfo(streamType, language, dvbSubs, ttxSubs,
                        Arrays.copyOfRange(data.data, descriptorStartPosition, descriptorEndPosition));
                // private PES data takes the type found in its descriptors
                if (streamIdentify == 0x06 && esInfo.streamType != -1) {
                    streamIdentify = esInfo.streamType;
                }

                pmt.addEs(streamIdentify, elementaryPid, esInfo.language, descriptorsLength, esInfo);
                // Subtracting the clamped length plus the 5-byte header matches the bytes actually
                // consumed, so the loop ends at the section end.
                remainingEntriesLength -= (descriptorsLength + 5);
            }

            // After storing the PMT, the monitor is told of it, and this reader removes itself
            // from both maps, so only one section is parsed per registration.
            pmtMap.put(programNumber, pmt);
            // Do service parse
            siMonitor.onPmtChanged(version, pmt);
            pidReaders.remove(pid); // Remove reader
            pmtReaders.remove(pid); // Remove reader
            // The state check ties completion to the PAT step: the last pending reader moves the
            // scan to 3 and reports onPsiDone.
            if ((psiState == 0x02) && (pmtReaders.size() == 0)) {
                psiState = 0x03; // All PMT Done
                siMonitor.onPsiDone();
            }
        }

        @Override
        public void init(TimestampAdjuster ta, ExtractorOutput ex,
                         TsPayloadReader.TrackIdGenerator idGenerator) {}
    }
}
