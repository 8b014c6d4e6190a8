/*
 * Finds how long a TS recording lasts without decoding its streams. retrieveMetadata builds a data
 * source and starts a named thread that calls readDurationUs and puts a ResultMetadata into the
 * returned CommonFuture. readDurationUs drives a SolviniaTsExtractor that has no payload readers.
 * Whenever the extractor asks to seek, it reopens the source at that position, and it stops once
 * the extractor publishes a seek map, whose duration is the result.
 */
package tv.solvinia.mytvonline.exolib;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;

import tv.solvinia.mytvonline.exolib.extractor.SolviniaTsExtractor;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;

/**
 * Reads the duration of a recorded TS file, from its PCRs, on a thread of its own.
 */
public class MetadataRetriever {

    /**
     * Wraps a Timeline.Period; only its durationUs is set.
     */
    public static class ResultMetadata {
        public final Timeline.Period period;

        public ResultMetadata(Timeline.Period period) {
            this.period = period;
        }

        public Timeline.Period getPeriod() {
            return period;
        }
    }

    /**
     * The future gets a period whose durationUs is the file's duration, or C.TIME_UNSET when none
     * could be read. allowResync goes to the TS extractor's duration reader.
     */
    public static CommonFuture<ResultMetadata> retrieveMetadata(Context context, Uri uri, boolean allowResync) {
        CommonFuture<ResultMetadata> future = new CommonFuture<>();
        // Created on the calling thread, then used only by the worker thread.
        DataSource dataSource = new DefaultDataSourceFactory(context, "MetadataRetriever").createDataSource();
        new Thread(() -> {
            Timeline.Period period = new Timeline.Period();
            try {
                period.durationUs = readDurationUs(dataSource, uri, allowResync);
            } catch (IOException | InterruptedException e) {
                // A read failure still puts a result into the future, with an unset duration.
                e.printStackTrace();
                period.durationUs = C.TIME_UNSET;
            }
            future.put(new ResultMetadata(period));
        }, "MetadataRetriever").start();
        return future;
    }

    /**
     * Runs the TS extractor, without payload readers, until it sends its seek map.
     */
    public static long readDurationUs(DataSource dataSource, Uri uri, boolean allowResync)
            throws IOException, InterruptedException {
        // The factory's empty reader set means no PES payload is parsed and no track should ever
        // be requested.
        SolviniaTsExtractor extractor = new SolviniaTsExtractor(allowResync,
                SolviniaTsExtractor.MODE_SINGLE_PMT, new TimestampAdjuster(0),
                new TsPayloadReader.Factory() {
                    @Override
                    public SparseArray<TsPayloadReader> createInitialPayloadReaders() {
                        return new SparseArray<>();
                    }

                    @Override
                    public TsPayloadReader createPayloadReader(int streamType, TsPayloadReader.EsInfo esInfo) {
                        return null;
                    }
                }, true);
        SeekMap[] seekMap = new SeekMap[1];
        extractor.init(new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                // No track output is provided, so any track request ends the read with this
                // exception.
                throw new IllegalStateException();
            }

            @Override
            public void endTracks() {
            }

            @Override
            public void seekMap(SeekMap map) {
                // The only result kept; both loops below stop as soon as it is set.
                seekMap[0] = map;
            }
        });

        PositionHolder positionHolder = new PositionHolder();
        long position = 0;
        int result = Extractor.RESULT_SEEK;
        // One pass per open of the source. The loop ends when the seek map arrives or when read
        // returns anything but RESULT_SEEK, such as end of input.
        while (result == Extractor.RESULT_SEEK && seekMap[0] == null) {
            // Opens from the requested position to the end. A known length becomes an absolute end
            // offset: position 1000 with length 5000 gives 6000.
            long length = dataSource.open(new DataSpec(uri, position, C.LENGTH_UNSET, null));
            DefaultExtractorInput input = new DefaultExtractorInput(dataSource, position,
                    length == C.LENGTH_UNSET ? C.LENGTH_UNSET : position + length);
            try {
                do {
                    // Reads until the extractor asks to seek, reaches the end or reports the seek
                    // map.
                    result = extractor.read(input, positionHolder);
                } while (result == Extractor.RESULT_CONTINUE && seekMap[0] == null);
            } finally {
                // Closed after every pass, also when read throws, before any reopen.
                dataSource.close();
            }
            // Only meaningful after RESULT_SEEK; on any other result the outer loop ends anyway.
            position = positionHolder.position;
        }
        extractor.release();
        // No seek map means no duration could be read.
        return seekMap[0] != null ? seekMap[0].getDurationUs() : C.TIME_UNSET;
    }
}
