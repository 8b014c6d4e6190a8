/*
 * Sits between an upstream media connection and the player. Bytes handed to writeSink are copied
 * into a BufferPipe that a live reader drains, and copied again to an optional attached
 * RecordSink. While writing, a TS stream analyzer first learns the PCR and video PIDs. It then
 * marks writes that start at a keyframe or, after about 14 seconds of PCR without one, flags the
 * stream as lacking keyframes. The same object is the player's DataSource.Factory: it builds
 * per-media-type data sources that reconnect on socket errors, and it builds the matching
 * MediaSource and extractor factory. openSink and closeSink share a lock and the opened flag;
 * writeSink and eofSink do not take it.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TimeCalibrator;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.UdpDataSource;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import tv.solvinia.mytvonline.exolib.Dtv;
import tv.solvinia.mytvonline.exolib.extractor.DefaultExtractorParam;
import tv.solvinia.mytvonline.exolib.extractor.DvbExtractorParam;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaDataHlsExtractorFactory;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaHlsExtractor;
import tv.solvinia.mytvonline.exolib.extractor.MultiProgramTsExtractor;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaErrorHandlingPolicy;
import tv.solvinia.mytvonline.exolib.upstream.HttpRecordSyncWriterDataSource;
import tv.solvinia.mytvonline.exolib.upstream.MulticastRecordSyncWriterDataSource;
import tv.solvinia.mytvonline.exolib.upstream.UdpRecordSyncWriterDataSource;
import tv.solvinia.mytvonline.exolib.util.CloseableLock;
import tv.solvinia.mytvonline.exolib.util.Logger;
import tv.solvinia.mytvonline.exolib.util.ProxyDataSourceFactory;
import tv.solvinia.mytvonline.exolib.util.TsUtil;

public class RecordSinkAdapterDataSourceManager implements RecordSink, DataSource.Factory {
    public final Logger logger = new Logger("SolviniaExo", "RecordSyncAdapter");

    public final Uri uri;
    public final int mediaType;
    public final DataSource.Factory upstreamFactory;
    /**
     * Optional second sink. Each open, write, close and EOF that reaches the pipe is forwarded to
     * it as well; null means only the pipe receives data.
     */
    public RecordSink sink;

    /**
     * Passed to the default TS extractor factory in buildExtractorFactory when not null.
     */
    public final TimeCalibrator.OnCalibration calibration;

    public BufferPipe pipe;

    /**
     * Held by openSink and closeSink; isSinkLocked reports whether any thread holds it.
     */
    public ReentrantLock lock = new ReentrantLock();
    public boolean opened;
    /**
     * Holds reqPos, reqLength, position and length of the first openSink since the last closeSink,
     * and is replayed to a sink attached while open.
     */
    public long[] openParams = new long[4];

    public TsUtil.TsStreamAnalyzer analyzer;
    /**
     * Counts bytes since the last write whose dataType was not -1, or since the last keyframe hit.
     * It is set to 188 * 1200 on open so the very next -1 write with data goes past the threshold
     * and is searched for a keyframe.
     */
    public int bytesWritten;
    /**
     * PCR at which the no-keyframe timing began; 0 means timing has not started.
     */
    public long keyframeCheckPcr;
    /**
     * Once set it is not cleared in this class, so the 14-second no-keyframe check stops for good
     * after the first keyframe.
     */
    public boolean keyframeFound;

    /**
     * Selects which extractor factory buildExtractorFactory returns; the setters replace it rather
     * than modify it.
     */
    public DefaultExtractorParam extractorParam;

    public RecordSinkAdapterDataSourceManager(Uri uri, int mediaType, DataSource.Factory upstreamFactory, boolean ringbuffer, TimeCalibrator.OnCalibration calibration) {
        this.uri = uri;
        this.mediaType = mediaType;
        this.upstreamFactory = upstreamFactory;
        this.calibration = calibration;
        bytesWritten = 188 * 1200;

        extractorParam = new DefaultExtractorParam();

        if (ringbuffer) {
            // 4 * 1024 * 1024 = 4,194,304 bytes of ring, room for about 22,310 TS packets.
            pipe = new RingBufferPipe(1024 * 1024 * 4);
        } else {
            pipe = new CircularDequeBufferPipe(1024 * 8);
        }

        // Media type 2 gets a multi-program analyzer and types 3, 4, 6 and 7 a single-program one.
        // Any other type gets none, so analyzer stays null and writeSink skips all analysis.
        switch (mediaType) {
            case 2:
                getTsStreamAnalyzerInstance(true);
                break;

            case 3:
            case 4:
            case 6:
            case 7:
                getTsStreamAnalyzerInstance(false);
                break;
        }
    }

    /**
     * Scans whole 188-byte packets from start and returns the PCR of the first error-free packet
     * on pcrPid whose adaptation field is at least 7 bytes and has the PCR flag set, or
     * C.TIME_UNSET. A trailing part-packet shorter than 188 bytes is ignored, and start must be on
     * a packet boundary.
     */
    public long findPcr(byte[] packets, int start, int end, int pcrPid) {
        for (int pos = start; end - pos >= TsExtractor.TS_PACKET_SIZE; pos += TsExtractor.TS_PACKET_SIZE) {
            int offset = pos;
            int header =
                    (packets[offset++] & 0xFF) << 24
                            | (packets[offset++] & 0xFF) << 16
                            | (packets[offset++] & 0xFF) << 8
                            | (packets[offset++] & 0xFF);

            // Only packets without transport error.
            if ((header & 0x00800000) != 0) {
                continue;
            }
            // The PID is the 13 bits after the error, start and priority flags.
            int pid = (header & 0x001FFF00) >> 8;
            if (pid == pcrPid) {
                // Adaptation field control bit 0x20 means an adaptation field follows the header,
                // with or without a payload.
                if ((header & 0x00000020) == 0x00000020) {
                    // offset now points just past the 4-byte header, at the adaptation field
                    // length byte.
                    int adaptationFieldLength = packets[offset++] & 0xFF;
                    if (adaptationFieldLength >= 7 && ((packets[offset++] & 0xFF & 0x10) == 0x10)) {
                        // Only the first 32 of the 33 PCR base bits are read and shifted left
                        // once, so the result is the base in 90 kHz units with its lowest bit
                        // always 0; the 27 MHz extension is skipped.
                        long pcrValue =
                                (packets[offset++] & 0xFFL) << 25
                                        | (packets[offset++] & 0xFFL) << 17
                                        | (packets[offset++] & 0xFFL) << 9
                                        | (packets[offset] & 0xFFL) << 1;
                        return pcrValue;
                    }
                }
            }
        }

        return C.TIME_UNSET;
    }

    public void advanceLiveSourceToKeyFrame() {
        pipe.pollToKeyframe();
    }

    /**
     * Drains the live pipe, discarding what it reads. It stops when a PCR on the analyzer's PCR
     * PID is no more than 2 seconds behind pts, when pts is at or before that PCR, or when the
     * pipe returns 0 or -1. Each read can block inside the pipe while it is empty. Once two PCRs
     * have been seen, larger gaps also drop whole packets ahead of the next read to catch up
     * faster.
     */
    public void advanceLiveSourceToPcr(long pts) throws IOException, InterruptedException {
        // 8191 (null PID) means the PCR PID is not known yet.
        if (analyzer.pcrPid == 8191) {
            logger.w("There not defined PCR pid");
            return;
        }

        if (logger.isEnableD()) {
            logger.d("Adv to %d", pts);
        }

        // Reads up to 300 packets, 56,400 bytes, per pass.
        byte[] buf = new byte[188 * 300];
        long firstPcr = C.TIME_UNSET;
        long secondPcr = C.TIME_UNSET;
        long pcr;
        while (true) {
            int len = pipe.readSource(null, buf, 0, buf.length);
            if (len <= 0) {
                break;
            }
            int idx = 0;
            int pcrPid = analyzer.pcrPid;
            // Finds the first byte that is 0x47 with another 0x47 one packet later, so a read that
            // starts mid-packet is aligned before the PCR scan.
            while (idx + TsExtractor.TS_PACKET_SIZE < len) {
                if (buf[idx] == 0x47 && buf[idx + TsExtractor.TS_PACKET_SIZE] == 0x47) {
                    break;
                }
                idx++;
            }

            // Fewer than one whole packet after the sync point leaves this pass without a PCR.
            if (len - idx >= TsExtractor.TS_PACKET_SIZE) {
                pcr = findPcr(buf, idx, len, pcrPid);
                if (pcr != C.TIME_UNSET && logger.isEnableD()) {
                    logger.d("PcrValue = %d", pcr);
                }

            } else {
                pcr = C.TIME_UNSET;
            }

            if (pcr != C.TIME_UNSET) {
                if (firstPcr == C.TIME_UNSET) {
                    firstPcr = pcr;
                } else if (secondPcr == C.TIME_UNSET) {
                    secondPcr = pcr;
                }

                // Stops when close enough. Example: pts 900,000 and pcr 810,000 are 1 s apart in
                // 90 kHz units, which is under 2000 ms, so the loop ends.
                if (pts <= pcr || TsExtractor.ptsToUs(pts) - TsExtractor.ptsToUs(pcr) < C.msToUs(2000)) {
                    break;
                }

                // Example: a gap of 4 s is over 3000 ms, so 16 packets (3,008 bytes) are dropped
                // on top of the 56,400 bytes the next pass reads.
                if (secondPcr != C.TIME_UNSET) {
                    if (TsExtractor.ptsToUs(pts) - TsExtractor.ptsToUs(pcr) > C.msToUs(5000)) {
                        pipe.pollBuffer(30);
                    } else if (TsExtractor.ptsToUs(pts) - TsExtractor.ptsToUs(pcr) > C.msToUs(3000)) {
                        pipe.pollBuffer(16);
                    } else if (TsExtractor.ptsToUs(pts) - TsExtractor.ptsToUs(pcr) > C.msToUs(1500)) {
                        pipe.pollBuffer(5);
                    }
                }
            }
        }
    }

    @Override
    public boolean isSinkLocked() {
        return lock.isLocked();
    }

    @Override
    public Object openSink(long reqPos, long reqLength, long position, long length) throws IOException {
        // CloseableLock releases the lock when the try block ends.
        try (CloseableLock autoLock = CloseableLock.lock(lock)) {
            Object sinkOutput = null;
            // The pipe and sink are opened on the first open, and again whenever reqPos differs
            // from the first open's reqPos. An open with the same reqPos while already opened
            // touches neither and returns null.
            if (!opened) {
                sinkOutput = pipe.openSink(reqPos, reqLength, position, length);
            } else if (openParams[0] != reqPos) {
                sinkOutput = pipe.openSink(reqPos, reqLength, position, length);
            }

            if (sink != null) {
                if (!opened) {
                    sink.openSink(reqPos, reqLength, position, length);
                } else if (openParams[0] != reqPos) {
                    sink.openSink(reqPos, reqLength, position, length);
                }
            }
            // Parameters are recorded only on the first open, so later opens with another reqPos
            // still compare against the first one.
            if (!opened) {
                opened = true;
                openParams[0] = reqPos;
                openParams[1] = reqLength;
                openParams[2] = position;
                openParams[3] = length;
            }
            bytesWritten = 188 * 1200;
            return sinkOutput;
        }
    }

    @Override
    public int writeSink(ByteBuffer buffer, int dataType) {
        int position = buffer.position();
        if (dataType != -1) {
            bytesWritten = 0;
        } else {
            bytesWritten += buffer.remaining();
        }

        if (analyzer != null && analyzer.pcrPid == 8191) {
            // The DVB service ID is handed to the analyzer before every analysis pass.
            if (extractorParam.isDvb()) {
                analyzer.setServiceIdForMultiProgram(((DvbExtractorParam) extractorParam).getServiceId());
            }
            try {
                analyzer.consume(buffer);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }

            // Restores the position in case consume moved it, so the pipe receives the whole
            // buffer.
            buffer.position(position);
        } else if (dataType == -1 && analyzer != null &&
                analyzer.videoPid != 8191 && bytesWritten > (188 * 1200)) {
            int keyFramePos = analyzer.findFirstKeyframe(buffer, analyzer.videoPid);
            if (keyFramePos != C.POSITION_UNSET) {
                bytesWritten = 0;
                dataType = 0;
                keyframeFound = true;
                if (logger.isEnableD()) {
                    logger.d("found keyframe %d", keyFramePos);
                }
            }

            // With no keyframe yet, the PCR clock is watched once 188 * 12000 = 2,256,000 bytes
            // have passed. When PCRs span more than 14000 ms, the stream is flagged as having no
            // keyframes and both counters are cleared.
            if (!keyframeFound && !analyzer.isNonKeyFrame() && bytesWritten > (188 * 12000)) {
                int writePosition = buffer.position();
                long bufPcr = TsUtil.readFirstPcrValueFromBuffer(buffer, analyzer.pcrPid);
                if (bufPcr != C.TIME_UNSET) {
                    if (keyframeCheckPcr == 0) {
                        if (logger.isEnableD()) {
                            logger.d("Start Check Keyframe");
                        }
                        keyframeCheckPcr = bufPcr;
                    } else if (TsUtil.ptsToMs(bufPcr - keyframeCheckPcr) > 14000) {
                        if (logger.isEnableD()) {
                            logger.d("Set Non Keyframe");
                        }
                        analyzer.setNonKeyframe();
                        bytesWritten = 0;
                        keyframeCheckPcr = 0;
                    }
                }
                buffer.position(writePosition);
            }
        }

        // The pipe takes the data first; a full RingBufferPipe drops its oldest bytes, and wlen is
        // what the pipe reports writing.
        int wlen = pipe.writeSink(buffer, dataType);
        if (sink != null) {
            // The pipe consumed the buffer, so the position is rewound for the sink to get the
            // same bytes.
            buffer.position(position);
            sink.writeSink(buffer, dataType);
        }
        return wlen;
    }

    @Override
    public void closeSink(long reqPos) throws IOException {
        // The sink is closed before the pipe, and opened is cleared so the next openSink reopens
        // both and records new parameters.
        try (CloseableLock autoLock = CloseableLock.lock(lock)) {
            if (sink != null) {
                sink.closeSink(reqPos);
            }

            pipe.closeSink(reqPos);
            opened = false;
        }
    }

    @Override
    public void eofSink(long reqPos) {
        pipe.eofSink(reqPos);
        if (sink != null) {
            sink.eofSink(reqPos);
        }
    }

    @Override
    public DataSource createDataSource() {
        return new DataSourceImpl(mediaType);
    }

    /**
     * Wraps one upstream DataSource chosen by media type. When the open reports unknown length, it
     * treats the connection as live and reopens it after socket failures.
     */
    public class DataSourceImpl implements DataSource {
        public final DataSource dataSource;
        public boolean liveConnection;
        /**
         * Counts reopens since the last open. A successful read does not reset it, so at most 5
         * reopens occur per open call.
         */
        public int retryCount;

        public DataSourceImpl(int mediaType) {
            // Types 3, 4, 6 and 7 use writer data sources that are given this manager; type 2
            // reads the upstream directly; 0, 1 and unknown types throw.
            switch (mediaType) {
                case 0:
                case 1:
                    throw new UnsupportedOperationException("Media Type : " + mediaType);

                case 2:
                    dataSource = upstreamFactory.createDataSource();
                    break;

                case 3:
                case 4:
                    dataSource = new HttpRecordSyncWriterDataSource(upstreamFactory,
                            RecordSinkAdapterDataSourceManager.this);
                    break;

                case 6:
                    dataSource = new MulticastRecordSyncWriterDataSource(uri,
                            RecordSinkAdapterDataSourceManager.this);
                    break;

                case 7:
                    dataSource = new UdpRecordSyncWriterDataSource(uri,
                            RecordSinkAdapterDataSourceManager.this);
                    break;

                default:
                    logger.e("!!!!!!!!!!!!!!!!!!!! Media Not selected !!!!!!!!!!!!!!!!!!!!!!!!");
                    throw new UnsupportedOperationException("Media Type : " + mediaType);
            }
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            dataSource.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            retryCount = 0;
            return openSpec(dataSpec);
        }

        public final long openSpec(DataSpec dataSpec) throws IOException{
            long length = dataSource.open(dataSpec);
            // C.LENGTH_UNSET from the upstream marks an open-ended live stream, the only case in
            // which read retries.
            if (length == C.LENGTH_UNSET) {
                /* LiveOpen */
                liveConnection = true;
                logger.i("Open as LiveConnection");
            }  else{
                liveConnection = false;
            }
            return length;
        }

        @Override
        public Uri getUri() {
            return dataSource.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return dataSource.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            dataSource.close();
        }

        @Override
        public int read(byte[] buffer, int offset, int max) throws IOException {
            // Non-live reads pass through without any retry.
            if (!liveConnection) {
                return dataSource.read(buffer, offset, max);

            }

            try {
                return dataSource.read(buffer, offset, max);
            } catch (HttpDataSource.HttpDataSourceException e) {
                // Only socket timeouts and socket errors are retried, up to 5 times, by reopening
                // the DataSpec carried by the exception. Returning 0 bytes lets the caller call
                // read again. Example: the sixth such failure after an open is rethrown.
                if (retryCount < 5 && (e.getCause() instanceof SocketTimeoutException ||
                        e.getCause() instanceof SocketException)) {
                    e.printStackTrace();
                    logger.w("ReConnection => %s", e.dataSpec.toString());
                    retryCount++;
                    openSpec(e.dataSpec);
                } else {
                    throw e;
                }
            } catch (UdpDataSource.UdpDataSourceException e) {
                if (retryCount < 5 && (e.getCause() instanceof SocketTimeoutException ||
                        e.getCause() instanceof SocketException)) {
                    e.printStackTrace();
                    logger.w("ReConnection => %s", e.dataSpec.toString());
                    retryCount++;
                    openSpec(e.dataSpec);
                } else {
                    throw e;
                }
            }
            return 0;
        }
    }

    /**
     * Not locked. If the stream is already open, the new sink is opened with the first open's
     * parameters. An IOException is logged and leaves no sink attached. The previous sink is
     * returned without being closed.
     */
    public RecordSink attachSink(RecordSink sink) {
        if (logger.isEnableI()) {
            logger.i("Attach Sink");
        }
        RecordSink old = this.sink;
        this.sink = sink;
        if (opened) {
            try {
                sink.openSink(openParams[0], openParams[1], openParams[2], openParams[3]);
            } catch (IOException e) {
                e.printStackTrace();
                this.sink = null;
            }
        }
        return old;
    }

    /**
     * Detaches only when sink is the one attached, closing it with reqPos 1 first. An IOException
     * from that close is printed and the sink is still dropped. Returns the sink that was attached
     * before, even when nothing was detached.
     */
    public RecordSink detachSink(RecordSink sink) {
        RecordSink old = this.sink;
        if (this.sink != null && sink == this.sink) {
            try {
                this.sink.closeSink(1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.sink = null;

            if (logger.isEnableI()) {
                logger.i("Detached Sink");
            }
        }
        return old;
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * Discards buffered live data through the pipe's reset.
     */
    public void resetLiveSource() {
        pipe.reset();
    }

    public boolean isAttachedSink() {
        return sink != null;
    }

    public BufferSource getLiveSource() {
        return pipe;
    }

    /**
     * Lazily creates the single analyzer; the multiProgram flag counts only on the first call.
     */
    public TsUtil.TsStreamAnalyzer getTsStreamAnalyzerInstance(boolean multiProgram) {
        if (analyzer == null) {
            analyzer = new TsUtil.TsStreamAnalyzer(multiProgram);
        }
        return analyzer;
    }

    /**
     * Type 2 builds an HLS source whose data sources come from this manager's createDataSource,
     * which uses the field mediaType rather than this parameter. Other types build a progressive
     * source over a DataSourceImpl for the given mediaType, with the TS extractor settings made
     * here.
     */
    public MediaSource recreateDataSource(final int mediaType, MediaSource old, Uri uri) {
        DefaultExtractorsFactory factory = new DefaultExtractorsFactory();
        factory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
        factory.setTsExtractorToForceLiveStream();
        factory.setTsExtractorOperationToBG(true);

        switch (mediaType) {
            case 2:
                return new HlsMediaSource.Factory(this)
                        .setExtractorFactory(new SolviniaDataHlsExtractorFactory().setSink(this))
                        .createMediaSource(uri);
            default:
                ProgressiveMediaSource.Factory srcSource = new ProgressiveMediaSource.Factory(new ProxyDataSourceFactory(new DataSourceImpl(mediaType)),
                        factory);
                return srcSource.setLoadErrorHandlingPolicy(new SolviniaErrorHandlingPolicy())
                        .createMediaSource(uri);
        }
    }

    /**
     * Replaces any DVB parameter with a fresh default one and sets the TS flags on it.
     */
    public DefaultExtractorParam setTsExtractorFlags(int flags) {
        return (extractorParam = new DefaultExtractorParam()).setTsExtractorFlags(flags);
    }

    /**
     * Replaces the extractor parameter with a DVB one; writeSink then passes its service ID to the
     * analyzer.
     */
    public DvbExtractorParam setDvbExtractorParam(int deliverySystem, long frequency) {
        return (DvbExtractorParam) (extractorParam = new DvbExtractorParam(deliverySystem, frequency));
    }

    /**
     * Type 2 always gets the HLS extractor factory. Otherwise the extractor parameter decides, and
     * a parameter that is neither default nor DVB throws.
     */
    public ExtractorsFactory buildExtractorFactory() {
        if (mediaType == 2) {
            return SolviniaHlsExtractor.FACTORY;
        }

        if (extractorParam == null) {
            return new DefaultExtractorsFactory();
        }

        if (extractorParam.isDefault()) {
            DefaultExtractorsFactory factory = new DefaultExtractorsFactory();
            factory.setTsExtractorFlags(extractorParam.getTsExtractorFlags());
            factory.setTsReversePTSHandling(extractorParam.getTsReversePTSHandling());
            if (extractorParam.isForceLive()) {
                factory.setTsExtractorToForceLiveStream();
            }
            if (calibration != null) {
                factory.setTsTimeCalibrator(calibration);
            }
            return factory;
        } else if (extractorParam.isDvb()) {
            DvbExtractorParam dvbParam = (DvbExtractorParam) extractorParam;
            // The DVB factory is tuned from the delivery system and frequency and limited to the
            // parameter's service ID.
            return new MultiProgramTsExtractor.Factory()
                    .setTuneInformation(new Dtv.Uri.Factory(dvbParam.getDeliverySystem(), dvbParam.getFrequency()).build())
                    .setProgram(dvbParam.getServiceId());
        } else {
            throw new UnsupportedOperationException(extractorParam.toString());
        }
    }

    /**
     * Forwarded to the pipe; RingBufferPipe ignores it.
     */
    public void setSinkOverflowEventHandler(OnSinkOverflow onOverflow) {
        pipe.setSinkOverflow(onOverflow);
    }
}
