// Stand-in for the forked ExoPlayer: reads the payload of one TS PID, with the PMT entry types (fork: teletext).
package com.google.android.exoplayer2.extractor.ts;

import android.util.SparseArray;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.util.Collections;
import java.util.List;

public interface TsPayloadReader {

    int FLAG_PAYLOAD_UNIT_START_INDICATOR = 1;
    int FLAG_RANDOM_ACCESS_INDICATOR = 1 << 1;

    interface Factory {

        SparseArray<TsPayloadReader> createInitialPayloadReaders();

        /** A reader for the stream type, or null when the type is not read. */
        TsPayloadReader createPayloadReader(int streamType, EsInfo esInfo);
    }

    /** One elementary stream entry of a PMT. The subtitle lists are never null. */
    final class EsInfo {

        public final int streamType;
        public final String language;
        public final List<DvbSubtitleInfo> dvbSubtitleInfos;
        public final List<TtxSubtitleInfo> ttxSubtitleInfos;
        public final byte[] descriptorBytes;

        public EsInfo(int streamType, String language, List<DvbSubtitleInfo> dvbSubtitleInfos,
                List<TtxSubtitleInfo> ttxSubtitleInfos, byte[] descriptorBytes) {
            this.streamType = streamType;
            this.language = language;
            this.dvbSubtitleInfos = dvbSubtitleInfos == null
                    ? Collections.emptyList() : Collections.unmodifiableList(dvbSubtitleInfos);
            this.ttxSubtitleInfos = ttxSubtitleInfos == null
                    ? Collections.emptyList() : Collections.unmodifiableList(ttxSubtitleInfos);
            this.descriptorBytes = descriptorBytes;
        }
    }

    final class DvbSubtitleInfo {

        public final String language;
        public final int type;
        public final byte[] initializationData;

        public DvbSubtitleInfo(String language, int type, byte[] initializationData) {
            this.language = language;
            this.type = type;
            this.initializationData = initializationData;
        }
    }

    /** A teletext subtitle page (fork). */
    final class TtxSubtitleInfo {

        public final String language;
        public final int type;
        public final byte[] initializationData;

        public TtxSubtitleInfo(String language, int type, byte[] initializationData) {
            this.language = language;
            this.type = type;
            this.initializationData = initializationData;
        }
    }

    /** Gives the track ids of a program: first id, then steps of the increment. */
    final class TrackIdGenerator {

        private final String formatIdPrefix;
        private final int firstTrackId;
        private final int trackIdIncrement;
        private int trackId = Integer.MIN_VALUE;

        public TrackIdGenerator(int programNumber, int firstTrackId, int trackIdIncrement) {
            this.formatIdPrefix = programNumber != Integer.MIN_VALUE ? programNumber + "/" : "";
            this.firstTrackId = firstTrackId;
            this.trackIdIncrement = trackIdIncrement;
        }

        public void generateNewId() {
            trackId = trackId == Integer.MIN_VALUE ? firstTrackId : trackId + trackIdIncrement;
        }

        public int getTrackId() {
            return trackId;
        }

        public String getFormatId() {
            return formatIdPrefix + trackId;
        }
    }

    void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, TrackIdGenerator idGenerator);

    void seek();

    /** Consumes the payload of one TS packet; flags are the FLAG_* values. */
    void consume(ParsableByteArray data, int flags) throws ParserException;
}
