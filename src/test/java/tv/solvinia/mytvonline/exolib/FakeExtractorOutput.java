/*
 * Records what an ExoPlayer extractor emits and feeds it a byte array the way the loader does.
 * track creates or reuses a Track per id, each counting sample bytes and keeping sample times.
 * endTracks and seekMap only store what they receive. extract writes the bytes to a temporary file
 * and reads them through a DataSource, opening again wherever the extractor asks to seek.
 */
package tv.solvinia.mytvonline.exolib;

import android.net.Uri;
import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.ParsableByteArray;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Collects an extractor's tracks, samples and seek map; runs an extractor over a file. */
public final class FakeExtractorOutput implements ExtractorOutput {
    /**
     * Keyed by the id the extractor passes to track.
     */
    public final SparseArray<Track> tracks = new SparseArray<>();
    public boolean tracksEnded;
    public SeekMap seekMap;

    public static final class Track implements TrackOutput {
        public final int type;
        public Format format;
        public final List<Long> sampleTimesUs = new ArrayList<>();
        /**
         * Sample bytes are counted and skipped, not kept.
         */
        public int bytes;

        Track(int type) {
            this.type = type;
        }

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length) {
            // The bytes must be consumed from data, since skipping moves its read position past
            // them.
            data.skipBytes(length);
            bytes += length;
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset) {
            // Keeps only the time; flags, size and offset are not stored.
            sampleTimesUs.add(timeUs);
        }
    }

    @Override
    public TrackOutput track(int id, int type) {
        // A repeated id returns the same Track, which keeps the type from the first call.
        Track track = tracks.get(id);
        if (track == null) {
            track = new Track(type);
            tracks.put(id, track);
        }
        return track;
    }

    @Override
    public void endTracks() {
        tracksEnded = true;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        this.seekMap = seekMap;
    }

    /**
     * Reads the bytes from a file into an initialized extractor as the loader does, reopening at
     * the position of each RESULT_SEEK. With live set the input has no length. Returns the number
     * of seeks.
     */
    public static int extract(Extractor extractor, byte[] data, boolean live)
            throws IOException, InterruptedException {
        File file = File.createTempFile("stream", ".ts");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        DataSource source = new DefaultDataSourceFactory(RuntimeEnvironment.getApplication(), "test")
                .createDataSource();
        PositionHolder position = new PositionHolder();
        long start = 0;
        int seeks = 0;
        while (true) {
            // Opens from start to the end of the file; the returned length counts bytes from
            // start.
            long length = source.open(new DataSpec(Uri.fromFile(file), start, C.LENGTH_UNSET, null));
            // The input's position begins at start, so its length must be the absolute end: with a
            // 1,000-byte file and a seek to 400, open returns 600 and the length is 1,000.
            DefaultExtractorInput input = new DefaultExtractorInput(source, start,
                    live ? C.LENGTH_UNSET : start + length);
            int result = Extractor.RESULT_CONTINUE;
            while (result == Extractor.RESULT_CONTINUE) {
                result = extractor.read(input, position);
            }
            // Closed before opening again at a new position or returning.
            source.close();
            if (result != Extractor.RESULT_SEEK) {
                return seeks;
            }
            seeks++;
            // On RESULT_SEEK the extractor has put the byte offset to read from next into
            // position.
            start = position.position;
        }
    }
}
