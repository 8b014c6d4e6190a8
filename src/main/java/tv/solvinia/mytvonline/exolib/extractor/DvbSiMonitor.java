/*
 * Drives DVB service-information filtering over a transport stream on its own handler thread, in
 * one of two modes chosen at init: channel scan or broadcast playback. In scan mode the handler
 * waits for both PSI and the NIT, then filters the SDT. It merges each service with the logical
 * channel numbers gathered from the NIT and the PMT data held by the PSI monitor, reporting
 * accepted services and finally the end of the scan to the listener. In playback mode it filters
 * TDT/TOT to learn the broadcast time, then starts EIT filtering, whose event checks depend on
 * that time, and reports EPG updates. The section readers parse on whatever thread feeds the
 * payload readers and signal progress by posting messages; adding and removing filters happens
 * only in DvbSiHandler. For PSI, NIT and SDT, timeouts post the same "done" message so a phase
 * ends even when its table never arrives.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.util.SparseArray;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.SectionPayloadReader;
import com.google.android.exoplayer2.extractor.ts.SectionReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.util.BitSet;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import tv.solvinia.mytvonline.exolib.Dtv;
import tv.solvinia.mytvonline.exolib.epg.EitEvent;
import tv.solvinia.mytvonline.exolib.util.MultiSparseArray;

/**
 * Call init before any section or PSI callback arrives and release to stop the thread; the readers
 * are inner classes, so they share userType, streamUri, the maps and siHandler with this monitor.
 */
public class DvbSiMonitor extends SiMonitor {

    /**
     * Values of userType; any other value makes init start neither NIT nor TDT filtering.
     */
    private static final int SOURCE_TYPE_BROADCASTING = 1;
    private static final int SOURCE_TYPE_SCAN = 2;

    /**
     * Message codes for DvbSiHandler; several are also stored as state values in scanState,
     * tdtState and epgState, so renumbering one changes those state comparisons too.
     */
    private static final int WHAT_NIT_FILTERING = 1; // option for scan
    private static final int WHAT_TDT_FILTERING = 3;
    private static final int WHAT_TDT_START = 5;
    private static final int WHAT_PSI_DONE = 50;
    private static final int WHAT_NIT_DONE = 51;
    private static final int WHAT_SDT_DONE = 52;
    private static final int WHAT_TDT_DONE = 53;
    private static final int WHAT_TOT_DONE = 54;
    private static final int WHAT_NOTIFY_UPDATE_EVENT = 200;
    private static final int WHAT_PSI_TIMEOUT = 100;
    private static final int WHAT_NIT_TIEMOUT = 101;
    private static final int WHAT_SDT_TIMEOUT = 102;

    // for DVB Channel scan & Channel List update
    public MultiSparseArray<DvbDesc.DvbLogicalChannel.LogicalChannel> logicalChannels = new MultiSparseArray<>();
    /**
     * Streams seen in the SDT and the NIT during a scan, keyed by the onid/tsid pair key and a URI
     * hash; an SDT entry copies the NIT version when the NIT map holds the same keys.
     */
    public MultiSparseArray<ScannedStream> sdtScannedStreams = new MultiSparseArray<>();
    public MultiSparseArray<ScannedStream> nitScannedStreams = new MultiSparseArray<>();

    /**
     * payloadReaders is the PID-to-reader table that the section filters are installed into; it is
     * passed with readerLock to every inherited filter helper call.
     */
    public final PsiMonitor psiMonitor;
    public final SparseArray<TsPayloadReader> payloadReaders;
    public final ReentrantLock readerLock;
    /**
     * Created in init; siHandler is null until then, so onPsiDone and the readers must not run
     * before init.
     */
    public HandlerThread handlerThread;
    public DvbSiHandler siHandler;
    /**
     * PMT PID last reported to the listener; onPmtChanged notifies only when a different PID
     * appears.
     */
    public int lastPmtId;

    /**
     * Only stores collaborators; no thread or handler exists until init.
     */
    public DvbSiMonitor(final PsiMonitor psiMonitor, final SparseArray<TsPayloadReader> payloadReaders, final ReentrantLock readerLock) {
        this.psiMonitor = psiMonitor;
        this.payloadReaders = payloadReaders;
        this.readerLock = readerLock;
    }

    /**
     * Uses 0x20 as the initial PMT PID, so a PMT arriving on that PID is not reported by
     * onPmtChanged.
     */
    public void init(final int userType, final Uri streamUri) {
        init(userType, streamUri, 0x20);
    }

    /**
     * The handler is created before psiMonitor.init receives this monitor, because onPsiDone posts
     * to siHandler.
     */
    public void init(final int userType, final Uri streamUri, final int pmtPid) {
        // The second argument is the thread priority passed to HandlerThread.
        handlerThread = new HandlerThread("DvbSi", 1);
        handlerThread.start();

        siHandler = new DvbSiHandler(handlerThread.getLooper());

        this.userType = userType;
        this.streamUri = streamUri;
        lastPmtId = pmtPid;

        psiMonitor.init(this, userType, 0xFFFF);

        // If onPsiDone has not been called after 10 s, the handler treats PSI as done anyway.
        siHandler.sendEmptyMessageDelayed(WHAT_PSI_TIMEOUT, 10000);

        // Scan starts NIT filtering at once; playback waits 2 s before filtering TDT/TOT.
        if (userType == SOURCE_TYPE_SCAN) {
			siHandler.sendEmptyMessage(WHAT_NIT_FILTERING);

        } else if (userType == SOURCE_TYPE_BROADCASTING) {
			siHandler.sendEmptyMessageDelayed(WHAT_TDT_FILTERING, 2000);
        }
        // Drops LCNs from an earlier run; SdtReader reads this map for channel numbers.
        logicalChannels.clear();
    }

    /**
     * Removes the filters, releases the PSI monitor and quits the looper; messages still queued
     * are not handled after quit.
     */
    public void release() {
        reset();
        psiMonitor.release();
        handlerThread.quit();
    }

    /**
     * Only removes section filters; handler state, the maps and the thread are kept.
     */
    public void reset() {
        removeAllSectionFilters(payloadReaders, readerLock);
    }

    /**
     * Only playback mode reacts: a PMT on a new PID is remembered and passed to
     * listener.onUpdateEs. With no listener, lastPmtId stays unchanged, so a later call made with
     * a listener still reports that PID.
     */
    @Override
    public void onPmtChanged(int pid, Psi.Pmt pmt) {
        super.onPmtChanged(pid, pmt);
        if (userType == SOURCE_TYPE_SCAN) {
            // nothing to do...

        } else if (userType == SOURCE_TYPE_BROADCASTING) {
            if (lastPmtId != pid && listener != null) {
                
                lastPmtId = pid;

                listener.onUpdateEs(pmt);
            }
        }
    }

    /**
     * Cancels the 10 s PSI timeout, then continues on the handler thread.
     */
    @Override
    public void onPsiDone() {
        super.onPsiDone();

        siHandler.removeMessages(WHAT_PSI_TIMEOUT);
        siHandler.sendEmptyMessage(WHAT_PSI_DONE);
    }

    /**
     * Runs all phase transitions on the DvbSi looper, so its state fields are written only on that
     * thread; TdtTotReader reads tdtState and totState from the thread that calls consume.
     */
    public class DvbSiHandler extends Handler {

        /**
         * In scan mode scanState goes 0, WHAT_NIT_FILTERING, WHAT_NIT_DONE, 2 (SDT filtering),
         * WHAT_SDT_DONE; tdtState, totState and epgState track the playback phases, with 0 meaning
         * not started.
         */
        public int scanState = 0;
        public int tdtState = 0;
        public int totState = 0;
        public int epgState = 0;

        public DvbSiHandler(Looper looper) {
            super(looper);
        }

        /**
         * Installs the SDT reader on PID 0x11 and arms a 3 s timeout that ends the scan if the SDT
         * never completes. Each call makes a new SdtReader, so its received-section set starts
         * empty.
         */
        public final void startSdtScan() {
            addSectionFilter(payloadReaders, readerLock, 0x11, new SectionReader(new SdtReader(0x42)));
            scanState = 2; // SDT filtering
            sendEmptyMessageDelayed(WHAT_SDT_TIMEOUT, 3000);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The SDT needs both the NIT (for logical channel numbers) and PMT data from the
                // PSI monitor, so whichever of PSI_DONE and NIT_DONE is handled second starts it.
                // scanState becomes 2 there, so a later PSI_DONE does not start it again.
                case WHAT_PSI_DONE:
                    logger.i("on WHAT_PSI_DONE");
                    removeMessages(WHAT_PSI_TIMEOUT);
    
                    if (userType == SOURCE_TYPE_SCAN && scanState == WHAT_NIT_DONE) {
                        startSdtScan();
                    }
                    break;
    
                // Treats missing PSI as done so the scan can continue; services without a PMT then
                // get placeholder PIDs in SdtReader.
                case WHAT_PSI_TIMEOUT:
                    logger.w("PSI Timeout");
                    sendEmptyMessage(WHAT_PSI_DONE);
                    break;
    
                // Filters the NIT on PID 0x10 with table id 0x40 and allows 20 s for it.
                case WHAT_NIT_FILTERING:
                    logger.i("on WHAT_NIT_FILTERING");
                    scanState = WHAT_NIT_FILTERING;
    
                    addSectionFilter(payloadReaders, readerLock, 0x10, new SectionReader(new NitReader(0x40)));
                    sendEmptyMessageDelayed(WHAT_NIT_TIEMOUT, 20000);
                    break;
    
                case WHAT_NIT_TIEMOUT:
                    logger.w("NIT Timeout");
                    sendEmptyMessage(WHAT_NIT_DONE);
                    break;
    
                // Reached from NitReader after a section or from the timeout. Removes the NIT
                // filter and starts the SDT only if PSI is already complete; otherwise PSI_DONE
                // starts it later.
                case WHAT_NIT_DONE:
                    logger.i("on WHAT_NIT_DONE");
                    removeMessages(WHAT_NIT_TIEMOUT);
                    scanState = WHAT_NIT_DONE;                    
    
                    if (userType == SOURCE_TYPE_SCAN) {
                        removeSectionFilter(payloadReaders, readerLock, 0x10);
                        if (psiMonitor.isPsiScanDone()) {
                            startSdtScan();
                        }
                    }
                    break;
    
                case WHAT_SDT_TIMEOUT:
                    logger.w("Channel SCAN Timeout");
                    sendEmptyMessage(WHAT_SDT_DONE);
                    break;
    
                // Both the SDT reader and the 3 s timeout post this; the state check makes the
                // later arrival a no-op, so scanDone is reported once.
                case WHAT_SDT_DONE:
                    logger.i("on WHAT_SDT_DONE");
                    if (scanState == WHAT_SDT_DONE) {
                        break;
                    }
                    scanState = WHAT_SDT_DONE;
                    removeMessages(WHAT_SDT_TIMEOUT);
                    removeSectionFilter(payloadReaders, readerLock, 0x11);
    
                    listener.scanDone(streamUri);
                    break;
    
                // TDT and TOT share PID 0x14, so one TdtTotReader serves both; the states it
                // checks are set here first.
                case WHAT_TDT_FILTERING:
                    logger.i("on WHAT_TDT_FILTERING");
                    tdtState = WHAT_TDT_FILTERING;
                    totState = WHAT_TDT_FILTERING;
    
                    addSectionFilter(payloadReaders, readerLock, 0x14, new SectionReader(new TdtTotReader()));
                    break;
    
                // If TDT_DONE and TOT_DONE are both handled before this runs, two WHAT_TDT_START
                // messages are queued; removing the pending copy keeps the EIT filter from being
                // added twice. EIT filtering begins only after a TDT or TOT has recorded the
                // broadcast time, which EitReader compares events against.
                case WHAT_TDT_START:
                    logger.i("on WHAT_EPG_START");
                    removeMessages(WHAT_TDT_START);
                    epgState = WHAT_TDT_START;
    
                    addSectionFilter(payloadReaders, readerLock, 0x12, new SectionReader(new EitReader()));
                    break;
    
                // Whichever of TDT or TOT is handled first starts the EIT filter; epgState is
                // nonzero afterwards, so the other does not.
                case WHAT_TDT_DONE:
                    logger.i("on WHAT_TDT_DONE");
                    tdtState = WHAT_TDT_DONE;
                    if (epgState == 0) {
                        sendEmptyMessage(WHAT_TDT_START);
                    }
                    break;
    
                case WHAT_TOT_DONE:
                    logger.i("on WHAT_TOT_DONE");
                    totState = WHAT_TOT_DONE;
                    if (epgState == 0) {
                        sendEmptyMessage(WHAT_TDT_START);
                    }
                    break;
    
                // EitReader posts this 2 s after each section with events; removing the queued
                // copies when the first one fires merges sections arriving within those 2 s into
                // one onUpdateEpg call.
                case WHAT_NOTIFY_UPDATE_EVENT:
                    logger.i("on WHAT_NOTIFY_UPDATE_EVENT");
                    removeMessages(WHAT_NOTIFY_UPDATE_EVENT);
                    listener.onUpdateEpg();
                    break;
    
                default:
                    logger.w("Not handle case(%d)", msg.what);
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Parses SDT sections for one table id and, per service, combines SDT fields with the LCN map
     * and the PSI monitor's PMT before reporting accepted services to the listener.
     */
    public class SdtReader implements SectionPayloadReader {

        public final ParsableBitArray bitArray;
        public final int tableId;
        /**
         * Section numbers already handled; a repeated section is dropped, and the SDT counts as
         * complete once lastSectionNumber + 1 distinct sections have been seen.
         */
        private final BitSet receivedSections = new BitSet();

        public SdtReader(int tableId) {
            this.tableId = tableId;
            bitArray = new ParsableBitArray(new byte[5]);
        }

        @Override
        public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) { }

        @Override
        public void consume(ParsableByteArray sectionData) {
            int readTableId = sectionData.readUnsignedByte();
            if (readTableId != tableId) {
                return;
            }

            // Skips the two section-length bytes. tsid and onid are read as signed shorts, as in
            // NitReader, so the pair keys built from them agree between the two tables.
            sectionData.skipBytes(2);
            final short tsid = sectionData.readShort();
            // version_number is bits 5..1 of this byte; e.g. 0xC5 & 0x3E = 0x04, and >> 1 gives
            // version 2.
            final int version = (sectionData.readUnsignedByte() & 0x3E) >> 1;
            final int sectionNumber = sectionData.readUnsignedByte();
            final int lastSectionNumber = sectionData.readUnsignedByte();
            if (receivedSections.get(sectionNumber)) {
                return;
            }
            receivedSections.set(sectionNumber);
            final short onid = sectionData.readShort();
            sectionData.skipBytes(1);

            logger.i("on SDT(0x%x:0x%x)", onid, tsid);
            
            // In scan mode the stream is recorded once per onid/tsid and stream URI, taking the
            // NIT version when the NIT described the same keys.
            if (userType == SOURCE_TYPE_SCAN) {
                ScannedStream stream = sdtScannedStreams.get(Dtv.networkPairKey(onid, tsid), streamUri.hashCode());
                if (stream == null) {
                    stream = new ScannedStream(streamUri);
                    stream.onid = onid;
                    stream.tsid = tsid;
                    stream.version = version;
                    final ScannedStream nitStream = nitScannedStreams.get(Dtv.networkPairKey(onid, tsid), streamUri.hashCode());
                    if (nitStream != null) {
                        stream.nitVersion = nitStream.version;
                    }
                    sdtScannedStreams.put(Dtv.networkPairKey(onid, tsid), streamUri.hashCode(), stream);
                }
            }

            // Each service entry is a 5-byte header plus its descriptors, so one pass subtracts 5
            // + infoLength; e.g. a 20-byte descriptor loop consumes 25 bytes.
            int bytesLeft = sectionData.bytesLeft();
            while (bytesLeft > 0) {
                // The 40 header bits are service_id 16, reserved 6, EIT schedule 1, EIT
                // present/following 1, running status 3, free CA 1 and descriptor loop length 12.
                sectionData.readBytes(bitArray, 5);

                Service svcObj = new Service();
                svcObj.serviceId = bitArray.readBits(16);
                bitArray.skipBits(6);
                svcObj.eitScheduleFlag = bitArray.readBit();
                svcObj.eitPresentFollowFlag = bitArray.readBit();
                svcObj.runningStatus = bitArray.readBits(3);
                svcObj.caMode = bitArray.readBit();
                int infoLength = bitArray.readBits(12);
                int descStartPos = sectionData.getPosition();
                // Only service descriptors (tag 0x48) are used, giving type and name; if none is
                // present, serviceType keeps whatever value Service starts with.
                for (DvbDesc desc : DvbDesc.parseSequence(sectionData, descStartPos + infoLength)) {
                    switch(desc.tag) {
                    case 0x48:
                        DvbDesc.Service service = (DvbDesc.Service)desc.innerDesc;
                        svcObj.serviceType = service.serviceType;
                        svcObj.serviceName = service.serviceName;
                        break;
                    }
                }

                // Only these service types are reported as channels
                boolean isValid;
                switch (svcObj.serviceType) {
                    case 0x01: case 0x02: case 0x11: case 0x16: case 0x19: case 0x82:
                        isValid = true;
                        break;
                    default:
                        isValid = false;
                        break;
                }

                // The channel number comes from the LCN gathered from the NIT; services without
                // one get 0.
                final DvbDesc.DvbLogicalChannel.LogicalChannel logical = logicalChannels.get(Dtv.networkPairKey(onid, tsid), svcObj.serviceId);
                if (logical != null) {
                    svcObj.majorNumber = logical.channelNumber;
                } else {
                    svcObj.majorNumber = 0;
                }

                if (svcObj.serviceType == 0x11 || svcObj.serviceType == 0x19 || svcObj.serviceType == 0x82) {
                    svcObj.hdResolution = true;
                }

                // Without a PMT the service gets fixed placeholder PIDs, types of -1 and zero
                // stream counts, so it can still be reported.
                Psi.Pmt ptMap = psiMonitor.findPmtMap(svcObj.serviceId);
                if (ptMap == null) {
                    logger.w("Fail found PMT (service_id:0x%x)", svcObj.serviceId);

                    svcObj.pcrPid = 0x2000;
                    svcObj.pmtVersion = 0x20;

                    svcObj.videoPid = 0x2000;
                    svcObj.audioPid = 0x2000;
                    svcObj.videoType = -1;
                    svcObj.audioType = -1;
                    svcObj.nvideo = 0;
                    svcObj.naudio = 0;
                    svcObj.nsubtitle = 0;
                    svcObj.nttx = 0;
                    svcObj.hasDolby = false;
                } else {
                    svcObj.pcrPid = ptMap.pcrPid;
                    svcObj.pmtVersion = ptMap.version;

                    ptMap.getEsInfo(ptMap.progNumber, svcObj);
                }

                // Services of other types are not reported, but their entry is still stepped over
                // below.
                if (isValid) {
                    logger.i("Found Channel : %d-%s", svcObj.majorNumber, svcObj.serviceName);
                    listener.scanServiceResult(streamUri, svcObj);
                }

                // Jumps to the end of the descriptor loop regardless of what parseSequence
                // consumed, keeping the next entry aligned.
                sectionData.setPosition(descStartPos + infoLength);
                bytesLeft -= (5 + infoLength);
            }
            // E.g. lastSectionNumber 2 means sections 0..2, so the third distinct section makes
            // cardinality 3 > 2 and ends the SDT phase.
            if (receivedSections.cardinality() > lastSectionNumber) {
                siHandler.sendEmptyMessage(WHAT_SDT_DONE);
            }
        }
    }

    /**
     * Parses NIT sections: per transport stream it counts listed services, records delivery-system
     * streams during a scan and fills logicalChannels for the SDT reader.
     */
    public class NitReader implements SectionPayloadReader {
        public final int tableId;
        public final ParsableBitArray bitArray;

        /**
         * Accumulates service-list entries across all consumed sections.
         */
        public int serviceCount;

        public NitReader(int tableId) {
            this.tableId = tableId;
            serviceCount = 0;

            bitArray = new ParsableBitArray(new byte[2]);
        }


        @Override
        public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) { }

        @Override
        public void consume(ParsableByteArray sectionData) {

            int readTableId = sectionData.readUnsignedByte();
            if (readTableId != tableId) {
                return;
            }

            // Skips section length, reads network_id, then skips section number and last section
            // number; the version comes from bits 5..1 as in SdtReader.
            sectionData.skipBytes(2);
            final int networkId = sectionData.readUnsignedShort();
            final int version = (sectionData.readUnsignedByte() & 0x3E) >> 1;
            sectionData.skipBytes(2);

            // Network descriptors are skipped: 4 reserved bits, then a 12-bit length. The same
            // layout then gives the transport stream loop length.
            sectionData.readBytes(bitArray, 2);
            bitArray.skipBits(4);
            int infoLength = bitArray.readBits(12);
            sectionData.skipBytes(infoLength);

            sectionData.readBytes(bitArray, 2);
            bitArray.skipBits(4);
            infoLength = bitArray.readBits(12);

            logger.i("On Nit(0x%x)", networkId);

            // Each transport stream entry is tsid 2 + onid 2 + 2 bytes of reserved bits and
            // descriptor length, so it takes descBytes + 6; e.g. a loop of 30 whose first entry
            // has 10 descriptor bytes leaves 14.
            while (infoLength > 0) {
                final short tsid = sectionData.readShort();
                final short onid = sectionData.readShort();
                // The mask drops the 4 reserved bits above the 12-bit length.
                final int descBytes = sectionData.readUnsignedShort() & 0xFFF;
                final int descStartPos = sectionData.getPosition();

                for (DvbDesc desc : DvbDesc.parseSequence(sectionData, descStartPos + descBytes)) {
                    switch (desc.tag) {
                    case 0x41:
                        DvbDesc.ServiceList services = (DvbDesc.ServiceList)desc.innerDesc;
                        serviceCount += services.services.size();
                        break;
                        
                    // Terrestrial delivery system: in scan mode a stream entry is keyed by a URI
                    // built from centre frequency and bandwidth, and the first entry for a key is
                    // kept.
                    case 0x5a:
                        DvbDesc.TerrestrialDeliverySystem terrestrial = (DvbDesc.TerrestrialDeliverySystem)desc.innerDesc;
                        if (userType == SOURCE_TYPE_SCAN) {
                            Dtv.Uri uri = new Dtv.Uri.Factory(SOURCE_TYPE_SCAN, terrestrial.centreFrequency)
                                                        .setBandwidth(terrestrial.bandwidth)
                                                        .build();
                            ScannedStream stream = nitScannedStreams.get(Dtv.networkPairKey(onid, tsid), uri.hashCode());
                            if (stream == null) {
                                stream = new ScannedStream(uri.toUri());
                                stream.onid = onid;
                                stream.tsid = tsid;
                                stream.version = version;
                                nitScannedStreams.put(Dtv.networkPairKey(onid, tsid), uri.hashCode(), stream);
                            }
                        }
                        break;

                    // Tags 0x83 and 0x88 are both parsed as logical channel lists; the first LCN
                    // seen for an onid/tsid/service id is kept and later ones are ignored.
                    case 0x83:
                    case 0x88:
                        final DvbDesc.DvbLogicalChannel dvbLogical = (DvbDesc.DvbLogicalChannel)desc.innerDesc;
                        for (DvbDesc.DvbLogicalChannel.LogicalChannel logical : dvbLogical.channels) {

                            DvbDesc.DvbLogicalChannel.LogicalChannel ch = logicalChannels.get(Dtv.networkPairKey(onid, tsid), logical.serviceId);
                            if (ch == null) {
                                ch = new DvbDesc.DvbLogicalChannel.LogicalChannel();
                                ch.serviceId = logical.serviceId;
                                ch.channelNumber = logical.channelNumber;
                                ch.visibleFlag = logical.visibleFlag;
                                ch.onid = onid;
                                ch.tsid = tsid;

                                logicalChannels.put(Dtv.networkPairKey(onid, tsid), logical.serviceId, ch);

                                logger.i("Add LCN(0x%x:0x%x:0x%x)", onid, tsid, logical.serviceId);
                            }
                        }
                        break;

                    default:
                        logger.i(">> Not handle desc : 0x%x", desc.tag);
                        break;
                    }
                }
                // Re-aligns to the next entry regardless of how far descriptor parsing read.
                infoLength -= (descBytes + 6);
                sectionData.setPosition(descStartPos + descBytes);
            }

            // Posted after every matching section; the handler ends the NIT phase on the first one
            // it handles.
            siHandler.sendEmptyMessage(WHAT_NIT_DONE);
        }
    }

    /**
     * Reads TDT (0x70) and TOT (0x73) sections, stores the UTC time for EitReader and signals each
     * table to the handler while it is still filtering.
     */
    public class TdtTotReader implements SectionPayloadReader {
        public final ParsableBitArray bitArray;
        public Calendar utc;
        public int tableId;

        public TdtTotReader() {
            bitArray = new ParsableBitArray(new byte[8]);
        }


        @Override
        public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) { }


        @Override
        public void consume(ParsableByteArray sectionData) {

            tableId = sectionData.readUnsignedByte();
            if (tableId != 0x70 && tableId != 0x73) {
                return;
            }
            // Skips section length; the 5-byte UTC time follows directly.
            sectionData.skipBytes(2);

            utc = Dtv.convertToMjdDate(sectionData);
            logger.i("On TDT(0x%x - %s)", tableId, String.format(Locale.ENGLISH, "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", utc));

            // Record the broadcast time; EIT events are checked against it
            Dtv.recordBroadcastUtc(utc);

            // TOT carries a descriptor loop with local time offsets
            if (tableId == 0x73) {
                // TOT only: 4 reserved bits, then a 12-bit descriptor loop length, clamped to the
                // bytes actually left so the loop never runs past the data.
                sectionData.readBytes(bitArray, 2);
                bitArray.skipBits(4);
                int bytesLeft = Math.min(bitArray.readBits(12), sectionData.bytesLeft());

                while(bytesLeft > 0) {
                    final int readPos = sectionData.getPosition();

                    DvbDesc.LocalTimeOffset offset;
                    // Only local time offset descriptors (tag 0x58) whose country matches the
                    // current ISO3 language are logged; others are passed over.
                    for (DvbDesc desc : DvbDesc.parseSequence(sectionData, readPos + bytesLeft)) {
                        if (desc.tag != 0x58) {
                            continue;
                        }

                        offset = (DvbDesc.LocalTimeOffset)desc.innerDesc;
                        if (Dtv.isCurrentISO3Language(new String(offset.contryCode))) {
                            logger.i("local time offset : %d", offset.localTimeOffset);
                        }
                    }

                    // Stops when parsing consumed nothing, so the loop cannot spin on data it
                    // can't advance through.
                    final int readBytes = sectionData.getPosition() - readPos;
                    if (readBytes <= 0) {
                        break;
                    }
                    bytesLeft -= readBytes;
                }
            }

            // Tell the handler that TDT / TOT arrived
            if (tableId == 0x70 && siHandler.tdtState == WHAT_TDT_FILTERING) {
                // The state checks stop repeat messages once the handler has marked the table
                // done; until then each section posts again, which the handler tolerates because
                // it starts EIT only while epgState is 0.
                siHandler.sendEmptyMessage(WHAT_TDT_DONE);
            }

            if (tableId == 0x73 && siHandler.totState == WHAT_TDT_FILTERING) {
                siHandler.sendEmptyMessage(WHAT_TOT_DONE);
            }
        }
    }

    /**
     * Parses EIT sections and counts events that have not yet ended and carry a short event
     * description, then asks the handler to notify the listener.
     */
    public class EitReader implements SectionPayloadReader {
        public final ParsableBitArray bitArray;
        public EitReader() {
            bitArray = new ParsableBitArray(new byte[5]);
        }

        @Override
        public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) { }

        @Override
        public void consume(ParsableByteArray sectionData) {
            // Accepts table ids 0x4e, 0x50 and 0x51 on PID 0x12.
            int tableId = sectionData.readUnsignedByte();
            if (tableId != 0x4e && tableId != 0x50 && tableId != 0x51) {
                return;
            }

            // Broadcast time recorded by TdtTotReader; this filter is only added after a TDT or
            // TOT message has been handled, so the time has been recorded at least once by then.
            Calendar now = Dtv.getBroadcastUtcTime();
            sectionData.skipBytes(2);

            // section header fields, not used
            sectionData.readUnsignedShort();
            sectionData.readUnsignedByte();
            sectionData.skipBytes(2);
            sectionData.readUnsignedShort();
            sectionData.readUnsignedShort();
            sectionData.readUnsignedByte();
            sectionData.readUnsignedByte();

            // By here the table id, the length and 11 more header bytes are consumed, so the
            // remainder is the event loop.
            int bytesLeft = sectionData.bytesLeft();
            int eventCount = 0;
            // An event header is 12 bytes: event_id 2, start time 5, then 5 bytes holding the
            // duration and the remaining 16 bits of running status 3, free CA 1 and descriptor
            // length 12; fewer than 12 bytes left means no complete event.
            while (bytesLeft > 11) {
                final EitEvent event = new EitEvent();

                event.eventId = sectionData.readUnsignedShort();
                event.startTime = Dtv.convertToMjdDate(sectionData);
                sectionData.readBytes(bitArray, 5);
                event.duration = (int)Dtv.convertToEitDuration(bitArray);
                event.runStatus = bitArray.readBits(3);
                bitArray.readBit();
                final int descLength = bitArray.readBits(12);
                final int readPos = sectionData.getPosition();

                boolean addEvent = false;

                // Keeps events that have not ended and began no more than 24 h ago; e.g. a start
                // of 10:00 with 3600 s ends at 11:00, so at 10:30 it is kept and at 11:00 it is
                // not. Future events always pass the second test.
                Calendar end = (Calendar)event.startTime.clone();
                end.add(Calendar.SECOND, event.duration);
                Calendar limitTime = (Calendar)event.startTime.clone();
                limitTime.add(Calendar.HOUR, 24);

                if (now.before(end) && !now.after(limitTime)) {
                    List<DvbDesc> descList = DvbDesc.parseSequence(sectionData, readPos + descLength);
                    for (DvbDesc desc : descList) {
                        switch (desc.tag) {
                        case 0x4d:
                            DvbDesc.ShortEvent shortEvent = (DvbDesc.ShortEvent)desc.innerDesc;
                            // A short event in the current language sets title and synopsis; a
                            // parental rating takes the first country entry that matches.
                            if (Dtv.isCurrentISO3Language(new String(shortEvent.lang))) {
                                event.language = new String(shortEvent.lang);
                                event.title = shortEvent.eventName;
                                event.synopsis = shortEvent.text;
                                addEvent = true;
                            }
                            break;

                        case 0x55:
                            DvbDesc.ParentalRating rating = (DvbDesc.ParentalRating)desc.innerDesc;
                            for (Pair<byte[], Integer> ratingEvent : rating.list) {
                                if (Dtv.isCurrentISO3Language(new String(ratingEvent.first))) {
                                    event.ratingContry = new String(ratingEvent.first);
                                    event.ratingValue = ratingEvent.second;
                                    break;
                                }
                            }
                            break;

                        default:
                            break;
                        }
                    }

                    // add if no matching language
                    if (!addEvent && descList.size() > 0) {
                        // Fallback when no short event matched the language: every short event is
                        // copied in turn, so the last one in the list ends up on the event.
                        for (DvbDesc desc : descList) {
                            if (desc.tag != 0x4d) {
                                continue;
                            }
                            DvbDesc.ShortEvent shortEvent = (DvbDesc.ShortEvent)desc.innerDesc;
                            event.language = new String(shortEvent.lang);
                            event.title = shortEvent.eventName;
                            event.synopsis = shortEvent.text;
                            addEvent = true;
                        }
                    }

                    // eventCount counts only events that got a title; it decides whether an update
                    // is posted.
                    if (addEvent) {
                        eventCount++;
                    }
                }
                // Moves past the descriptors whether or not they were parsed, including for events
                // outside the time window.
                sectionData.setPosition(readPos + descLength);
                bytesLeft -= (12 + descLength);
            }

            // update notify
            if (eventCount > 0) {
                // Delayed so the handler can merge notices from nearby sections into one.
                siHandler.sendEmptyMessageDelayed(WHAT_NOTIFY_UPDATE_EVENT, 2000);
            }
        }
    }
}
