// Stand-in for the forked ExoPlayer: the built-in MPEG-TS extractor (PAT/PMT, PES readers, fork live/PCR options).
package com.google.android.exoplayer2.extractor.ts;

import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Predicate;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TsExtractor implements Extractor {

    public static final ExtractorsFactory FACTORY = () -> new Extractor[] {new TsExtractor()};
    public static final int TS_PACKET_SIZE = 188;
    public static final int TS_SYNC_BYTE = 0x47;

    private static final int BUFFER_SIZE = TS_PACKET_SIZE * 50;
    private static final int SNIFF_PACKETS = 5;

    private final TsPayloadReader.Factory payloadReaderFactory;
    private final boolean forceLive;
    private final boolean reversePtsHandling;
    private final TimeCalibrator.OnCalibration calibrator;
    private final Predicate<Long> pcrLogger;
    private final TimestampAdjuster timestampAdjuster = new TimestampAdjuster(0);
    private final ParsableByteArray buffer = new ParsableByteArray(new byte[BUFFER_SIZE], 0);
    private final SparseArray<TsPayloadReader> readers = new SparseArray<>();
    private final SparseIntArray continuityCounters = new SparseIntArray();
    private final TsDurationReader durationReader = new TsDurationReader();
    private ExtractorOutput output;
    private TsBinarySearchSeeker seeker;
    private int pendingPmts;
    private int pcrPid = -1;
    private long lastPcr = C.TIME_UNSET;
    private boolean tracksEnded;
    private boolean seekMapSent;
    private boolean pendingSeekToStart;

    public TsExtractor() {
        this(0);
    }

    public TsExtractor(int defaultTsPayloadReaderFlags) {
        this(new DefaultTsPayloadReaderFactory(defaultTsPayloadReaderFlags), false, false, null, null);
    }

    /**
     * Fork options: forceLive sends an unseekable map without reading the duration; with
     * reversePtsHandling a PCR that goes back over 3 s or on over 30 s restarts the readers'
     * timeline; each PCR goes to the logger, each such jump to the calibrator.
     */
    public TsExtractor(TsPayloadReader.Factory payloadReaderFactory, boolean forceLive,
            boolean reversePtsHandling, TimeCalibrator.OnCalibration calibrator, Predicate<Long> pcrLogger) {
        this.payloadReaderFactory = payloadReaderFactory;
        this.forceLive = forceLive;
        this.reversePtsHandling = reversePtsHandling;
        this.calibrator = calibrator;
        this.pcrLogger = pcrLogger;
        resetReaders();
    }

    /** 90 kHz ticks to microseconds (fork). */
    public static long ptsToUs(long pts) {
        return pts * C.MICROS_PER_SECOND / 90000;
    }

    private void resetReaders() {
        readers.clear();
        SparseArray<TsPayloadReader> initial = payloadReaderFactory.createInitialPayloadReaders();
        for (int i = 0; i < initial.size(); i++) {
            readers.put(initial.keyAt(i), initial.valueAt(i));
        }
        readers.put(0, new SectionReader(new PatReader()));
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] scratch = buffer.data;
        input.peekFully(scratch, 0, TS_PACKET_SIZE * SNIFF_PACKETS);
        for (int start = 0; start < TS_PACKET_SIZE; start++) {
            boolean sync = true;
            for (int i = 0; i < SNIFF_PACKETS && sync; i++) {
                sync = scratch[start + i * TS_PACKET_SIZE] == TS_SYNC_BYTE;
            }
            if (sync) {
                input.skipFully(start);
                return true;
            }
        }
        return false;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public void seek(long position, long timeUs) {
        timestampAdjuster.reset();
        timestampAdjuster.setFirstSampleTimestampUs(timeUs);
        if (timeUs != 0 && seeker != null) {
            seeker.setSeekTargetUs(timeUs);
        }
        buffer.reset();
        continuityCounters.clear();
        lastPcr = C.TIME_UNSET;
        for (int i = 0; i < readers.size(); i++) {
            readers.valueAt(i).seek();
        }
    }

    @Override
    public void release() {}

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
        if (tracksEnded) {
            long length = input.getLength();
            boolean seekable = !forceLive && length != C.LENGTH_UNSET;
            if (seekable && !durationReader.isDurationReadFinished()) {
                int result = durationReader.readDuration(input, seekPosition, pcrPid);
                pendingSeekToStart = durationReader.isDurationReadFinished();
                return result;
            }
            if (!seekMapSent) {
                seekMapSent = true;
                if (seekable && durationReader.getDurationUs() != C.TIME_UNSET) {
                    seeker = new TsBinarySearchSeeker(durationReader.getPcrTimestampAdjuster(),
                            durationReader.getDurationUs(), length, pcrPid);
                    output.seekMap(seeker.getSeekMap());
                } else {
                    output.seekMap(new SeekMap.Unseekable(durationReader.getDurationUs()));
                }
            }
            if (pendingSeekToStart) {
                pendingSeekToStart = false;
                seek(0, 0);
                if (input.getPosition() != 0) {
                    seekPosition.position = 0;
                    return RESULT_SEEK;
                }
            }
            if (seeker != null && seeker.isSeeking()) {
                return seeker.handlePendingSeek(input, seekPosition);
            }
        }
        byte[] data = buffer.data;
        if (BUFFER_SIZE - buffer.getPosition() < TS_PACKET_SIZE) {
            int left = buffer.bytesLeft();
            System.arraycopy(data, buffer.getPosition(), data, 0, left);
            buffer.reset(data, left);
        }
        while (buffer.bytesLeft() < TS_PACKET_SIZE) {
            int limit = buffer.limit();
            int read = input.read(data, limit, BUFFER_SIZE - limit);
            if (read < 0) {
                return RESULT_END_OF_INPUT;
            }
            buffer.setLimit(limit + read);
        }
        int start = TsUtil.findSyncBytePosition(data, buffer.getPosition(), buffer.limit());
        buffer.setPosition(start);
        int next = start + TS_PACKET_SIZE;
        if (next > buffer.limit()) {
            return RESULT_CONTINUE;
        }
        int header = buffer.readInt();
        int pid = (header & 0x1FFF00) >> 8;
        boolean adaptationField = (header & 0x20) != 0;
        TsPayloadReader reader = (header & 0x10) != 0 ? readers.get(pid) : null;
        if ((header & 0x800000) != 0 || (reader == null && pid != pcrPid)) {
            buffer.setPosition(next);
            return RESULT_CONTINUE;
        }
        int counter = header & 0x0F;
        int previous = continuityCounters.get(pid, counter - 1);
        continuityCounters.put(pid, counter);
        if (reader != null && previous == counter) {
            buffer.setPosition(next);
            return RESULT_CONTINUE;
        } else if (reader != null && counter != ((previous + 1) & 0x0F)) {
            reader.seek();
        }
        if (pid == pcrPid) {
            long pcr = TsUtil.readPcrFromPacket(buffer, start, pcrPid);
            if (pcr != C.TIME_UNSET) {
                onPcr(pcr);
            }
        }
        int flags = (header & 0x400000) != 0 ? TsPayloadReader.FLAG_PAYLOAD_UNIT_START_INDICATOR : 0;
        if (adaptationField) {
            int adaptationFieldLength = buffer.readUnsignedByte();
            if (buffer.getPosition() + adaptationFieldLength > next) {
                buffer.setPosition(next);
                return RESULT_CONTINUE;
            }
            if (adaptationFieldLength > 0) {
                flags |= (buffer.readUnsignedByte() & 0x40) != 0 ? TsPayloadReader.FLAG_RANDOM_ACCESS_INDICATOR : 0;
                buffer.skipBytes(adaptationFieldLength - 1);
            }
        }
        if (reader != null) {
            int limit = buffer.limit();
            buffer.setLimit(next);
            reader.consume(buffer, flags);
            buffer.setLimit(limit);
        }
        buffer.setPosition(next);
        return RESULT_CONTINUE;
    }

    private void onPcr(long pcr) {
        if (pcrLogger != null) {
            pcrLogger.evaluate(pcr);
        }
        if (lastPcr != C.TIME_UNSET && ((lastPcr > pcr && ptsToUs(lastPcr - pcr) > 3_000_000)
                || (pcr > lastPcr && ptsToUs(pcr - lastPcr) > 30_000_000))) {
            if (reversePtsHandling) {
                long nowUs = timestampAdjuster.getLastAdjustedTimestampUs();
                timestampAdjuster.reset();
                timestampAdjuster.setFirstSampleTimestampUs(nowUs == C.TIME_UNSET ? 0 : nowUs);
                for (int i = 0; i < readers.size(); i++) {
                    if (readers.valueAt(i) instanceof PesReader) {
                        readers.valueAt(i).seek();
                    }
                }
            }
            if (calibrator != null) {
                calibrator.onCalibration(SystemClock.elapsedRealtime(), ptsToUs(pcr));
            }
        }
        lastPcr = pcr;
    }

    private final class PatReader implements SectionPayloadReader {

        @Override
        public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                TsPayloadReader.TrackIdGenerator idGenerator) {}

        @Override
        public void consume(ParsableByteArray section) {
            if (section.readUnsignedByte() != 0x00) {
                return;
            }
            section.skipBytes(7);
            while (section.bytesLeft() >= 4) {
                int programNumber = section.readUnsignedShort();
                int pid = section.readUnsignedShort() & 0x1FFF;
                if (programNumber != 0 && readers.get(pid) == null) {
                    readers.put(pid, new SectionReader(new PmtReader(pid)));
                    pendingPmts++;
                }
            }
            readers.remove(0);
        }
    }

    private final class PmtReader implements SectionPayloadReader {

        private final int pid;

        PmtReader(int pid) {
            this.pid = pid;
        }

        @Override
        public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                TsPayloadReader.TrackIdGenerator idGenerator) {}

        @Override
        public void consume(ParsableByteArray section) {
            if (section.readUnsignedByte() != 0x02) {
                return;
            }
            section.skipBytes(2);
            int programNumber = section.readUnsignedShort();
            section.skipBytes(3);
            pcrPid = section.readUnsignedShort() & 0x1FFF;
            section.skipBytes(section.readUnsignedShort() & 0x0FFF);
            while (section.bytesLeft() >= 5) {
                int streamType = section.readUnsignedByte();
                int elementaryPid = section.readUnsignedShort() & 0x1FFF;
                int esInfoLength = section.readUnsignedShort() & 0x0FFF;
                int end = section.getPosition() + esInfoLength;
                if (end > section.limit()) {
                    break;
                }
                TsPayloadReader.EsInfo esInfo = readEsInfo(section, streamType, end);
                int type = streamType == 0x06 ? esInfo.streamType : streamType;
                if (readers.get(elementaryPid) == null) {
                    TsPayloadReader reader = payloadReaderFactory.createPayloadReader(type, esInfo);
                    if (reader != null) {
                        // Every program is timed here by the one shared timestampAdjuster, whereas
                        // ExoPlayer's multi-PMT mode gives a program its own adjuster unless its
                        // PMT is the last one left to read.
                        reader.init(timestampAdjuster, output,
                                new TsPayloadReader.TrackIdGenerator(programNumber, elementaryPid, 0x2000));
                        readers.put(elementaryPid, reader);
                    }
                }
            }
            readers.remove(pid);
            // Tracks end only once every PMT counted from the PAT has been read, as in ExoPlayer's
            // multi-PMT mode; ExoPlayer's no-argument TsExtractor uses single-PMT mode and ends
            // tracks after the first PMT.
            if (--pendingPmts <= 0 && !tracksEnded) {
                tracksEnded = true;
                output.endTracks();
            }
        }
    }

    private static TsPayloadReader.EsInfo readEsInfo(ParsableByteArray data, int streamType, int end) {
        int start = data.getPosition();
        int type = -1;
        String language = null;
        List<TsPayloadReader.DvbSubtitleInfo> dvbSubtitles = null;
        List<TsPayloadReader.TtxSubtitleInfo> ttxSubtitles = null;
        while (data.getPosition() + 2 <= end) {
            int tag = data.readUnsignedByte();
            int length = data.readUnsignedByte();
            int nextDescriptor = data.getPosition() + length;
            if (nextDescriptor > end) {
                break;
            }
            if (tag == 0x05 && length >= 4) { // registration
                long id = data.readUnsignedInt();
                type = id == 0x41432D33L ? 0x81 : id == 0x45414333L ? 0x87 : id == 0x41432D34L ? 0xAC
                        : id == 0x48455643L ? 0x24 : type;
            } else if (tag == 0x6A) {
                type = 0x81;
            } else if (tag == 0x7A) {
                type = 0x87;
            } else if (tag == 0x7B) {
                type = 0x8A;
            } else if (tag == 0x0A && length >= 3) {
                language = data.readString(3).trim();
            } else if (tag == 0x59) {
                type = 0x59;
                dvbSubtitles = new ArrayList<>();
                while (data.getPosition() + 8 <= nextDescriptor) {
                    String lang = data.readString(3).trim();
                    int subtitlingType = data.readUnsignedByte();
                    byte[] init = new byte[4];
                    data.readBytes(init, 0, 4);
                    dvbSubtitles.add(new TsPayloadReader.DvbSubtitleInfo(lang, subtitlingType, init));
                }
            } else if (tag == 0x56) {
                type = 0x56;
                ttxSubtitles = new ArrayList<>();
                while (data.getPosition() + 5 <= nextDescriptor) {
                    String lang = data.readString(3).trim();
                    int typeAndMagazine = data.readUnsignedByte();
                    int page = data.readUnsignedByte();
                    ttxSubtitles.add(new TsPayloadReader.TtxSubtitleInfo(lang, typeAndMagazine >> 3,
                            new byte[] {(byte) (typeAndMagazine & 0x07), (byte) page}));
                }
            }
            data.setPosition(nextDescriptor);
        }
        data.setPosition(end);
        return new TsPayloadReader.EsInfo(type, language, dvbSubtitles, ttxSubtitles,
                start == end ? Util.EMPTY_BYTE_ARRAY : Arrays.copyOfRange(data.data, start, end));
    }
}
