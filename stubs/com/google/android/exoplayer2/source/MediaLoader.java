// Stand-in for the forked ExoPlayer's loading engine: runs a source's loading on one thread, feeds extractors, keeps the tracks and drops the samples.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DataSpecHolder;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MediaLoader implements ExtractorOutput {

    /** The player's side; called on the loading thread. */
    public interface Callback {

        void onTracks(List<Format> formats);

        void onSeekMap(SeekMap seekMap);

        void onSample(int trackType, long timeUs);

        boolean shouldContinueLoading();
    }

    /** One attempt of a load; true when the load is complete. */
    public interface Task {
        boolean run() throws IOException, InterruptedException;
    }

    private final Callback callback;
    private final TransferListener transferListener;
    private final SparseArray<Track> tracks = new SparseArray<>();
    private final List<Format> declaredFormats = new ArrayList<>();
    private final List<BaseMediaSource> sources = new ArrayList<>();
    private volatile boolean canceled;
    private volatile long pendingSeekUs;
    private volatile SeekMap seekMap;
    private long clipEndUs = C.TIME_UNSET;
    private long largestSampleUs = C.TIME_UNSET;
    private boolean progressed;

    public MediaLoader(Callback callback, TransferListener transferListener, long startPositionUs) {
        this.callback = callback;
        this.transferListener = transferListener;
        this.pendingSeekUs = startPositionUs > 0 ? startPositionUs : C.TIME_UNSET;
    }

    public void cancel() {
        canceled = true;
        for (BaseMediaSource source : sources) {
            source.dispatchMediaPeriodReleased();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Asks the running load to continue from timeUs (when its seek map allows). */
    public void seekTo(long timeUs) {
        pendingSeekUs = timeUs;
    }

    /** Loading ends at the first sample after endUs. */
    public void setClipEndUs(long endUs) {
        clipEndUs = endUs;
    }

    /** A track whose samples are not extracted, reported with the extracted ones. */
    public void addDeclaredTrack(Format format) {
        declaredFormats.add(format);
    }

    public DataSource createDataSource(DataSource.Factory factory) {
        DataSource dataSource = factory.createDataSource();
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        return dataSource;
    }

    /**
     * Runs the task until it completes. A failed attempt is retried after the policy's delay; it
     * is fatal (and thrown) when the policy gives none or after more consecutive errors than its
     * minimum retry count. Each error goes to the source's listeners.
     */
    public void loadWithRetries(BaseMediaSource source, LoadErrorHandlingPolicy policy, Uri uri, Task task)
            throws IOException, InterruptedException {
        if (!sources.contains(source)) {
            sources.add(source);
        }
        int errorCount = 0;
        while (!canceled) {
            long startMs = SystemClock.elapsedRealtime();
            source.dispatchLoadStarted(uri, startMs);
            try {
                if (task.run()) {
                    return;
                }
            } catch (IOException | RuntimeException e) {
                if (canceled) {
                    return;
                }
                IOException error = e instanceof IOException ? (IOException) e : new Loader.UnexpectedLoaderException(e);
                // Progress here means the input position moved during any read since the last
                // error. ExoPlayer's progressive loading resets the count to 1 only when more
                // samples were extracted.
                errorCount = progressed ? 1 : errorCount + 1;
                progressed = false;
                long delayMs = policy.getRetryDelayMsFor(C.DATA_TYPE_MEDIA,
                        SystemClock.elapsedRealtime() - startMs, error, errorCount);
                boolean fatal = delayMs == C.TIME_UNSET
                        || errorCount > policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA);
                source.dispatchLoadError(uri, startMs, error, fatal);
                if (fatal) {
                    // The fatal error is thrown at once. ExoPlayer's Loader keeps it until the
                    // player asks for it through maybeThrowError.
                    throw error;
                }
                Thread.sleep(delayMs);
            }
        }
    }

    /** Loads a progressive stream: sniffs the extractors, then reads it, reopening where the extractor seeks. */
    public void loadProgressive(BaseMediaSource source, Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, LoadErrorHandlingPolicy policy,
            Predicate<Extractor> onSelectedExtractor) throws IOException, InterruptedException {
        Extractor[] extractor = new Extractor[1];
        long[] position = new long[1];
        DataSpec[] spec = {new DataSpec(uri)};
        try {
            loadWithRetries(source, policy, uri, () -> {
                DataSource dataSource = createDataSource(dataSourceFactory);
                DataSpec s = spec[0];
                DataSpec dataSpec = new DataSpec(s.uri, s.httpMethod, s.httpBody, position[0], position[0],
                        C.LENGTH_UNSET, s.key, s.flags, s.httpRequestHeaders);
                ExtractorInput input = null;
                try {
                    long length = dataSource.open(dataSpec);
                    input = new DefaultExtractorInput(dataSource, position[0],
                            length == C.LENGTH_UNSET ? C.LENGTH_UNSET : position[0] + length);
                    if (extractor[0] == null) {
                        extractor[0] = selectExtractor(extractorsFactory.createExtractors(), input, uri);
                        extractor[0].init(this);
                        if (onSelectedExtractor != null) {
                            onSelectedExtractor.evaluate(extractor[0]);
                        }
                    }
                    PositionHolder holder = new PositionHolder();
                    DataSpecHolder specHolder = new DataSpecHolder();
                    if (extract(extractor[0], input, holder, specHolder) != Extractor.RESULT_SEEK) {
                        return true;
                    }
                    position[0] = holder.position;
                    if (specHolder.dataspec != null) {
                        spec[0] = specHolder.dataspec;
                    }
                    input = null;
                    return false;
                } catch (IOException | RuntimeException e) {
                    if (input != null) {
                        position[0] = input.getPosition();
                    }
                    throw e;
                } finally {
                    closeQuietly(dataSource);
                }
            });
        } finally {
            if (extractor[0] != null) {
                extractor[0].release();
            }
        }
    }

    /**
     * Reads the input through the extractor until it asks for a seek (RESULT_SEEK, position in the
     * holder), ends, or the load is canceled. Waits while the player wants no more data, and turns
     * a pending seek into RESULT_SEEK when the seek map allows it.
     */
    public int extract(Extractor extractor, ExtractorInput input, PositionHolder holder,
            DataSpecHolder specHolder) throws IOException, InterruptedException {
        long startPosition = input.getPosition();
        int result = Extractor.RESULT_CONTINUE;
        while (result == Extractor.RESULT_CONTINUE && !canceled) {
            long seekUs = pendingSeekUs;
            SeekMap map = seekMap;
            if (seekUs != C.TIME_UNSET && map != null) {
                pendingSeekUs = C.TIME_UNSET;
                if (map.isSeekable()) {
                    // Seeks are served inside the running load. ExoPlayer's progressive period
                    // instead cancels its load and starts a new one at the seek position.
                    holder.position = map.getSeekPosition(seekUs);
                    extractor.seek(holder.position, seekUs);
                    largestSampleUs = C.TIME_UNSET;
                    return Extractor.RESULT_SEEK;
                }
            }
            // This polls every 10 ms before each read. ExoPlayer's progressive loading instead
            // blocks on a condition the player opens, and by default asks to continue only after
            // each megabyte read.
            while (!canceled && pendingSeekUs == C.TIME_UNSET && !callback.shouldContinueLoading()) {
                Thread.sleep(10);
            }
            if (clipEndUs != C.TIME_UNSET && largestSampleUs != C.TIME_UNSET && largestSampleUs > clipEndUs) {
                return Extractor.RESULT_END_OF_INPUT;
            }
            result = extractor.read(input, holder, specHolder);
            if (input.getPosition() != startPosition) {
                progressed = true;
            }
        }
        return result;
    }

    private static Extractor selectExtractor(Extractor[] extractors, ExtractorInput input, Uri uri)
            throws IOException, InterruptedException {
        for (Extractor extractor : extractors) {
            try {
                if (extractor.sniff(input)) {
                    return extractor;
                }
            } catch (EOFException e) {
                // Too short for this extractor.
            } finally {
                input.resetPeekPosition();
            }
        }
        StringBuilder names = new StringBuilder();
        for (Extractor extractor : extractors) {
            names.append(names.length() == 0 ? "" : ", ").append(extractor.getClass().getSimpleName());
        }
        throw new UnrecognizedInputFormatException(
                "None of the available extractors (" + names + ") could read the stream.", uri);
    }

    public static void closeQuietly(DataSource dataSource) {
        try {
            dataSource.close();
        } catch (IOException e) {
            // Ignored.
        }
    }

    @Override
    public TrackOutput track(int id, int type) {
        synchronized (tracks) {
            Track track = tracks.get(id);
            if (track == null) {
                track = new Track(type);
                tracks.put(id, track);
            }
            return track;
        }
    }

    @Override
    public void endTracks() {
        List<Format> formats = new ArrayList<>(declaredFormats);
        synchronized (tracks) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.valueAt(i).format != null) {
                    formats.add(tracks.valueAt(i).format);
                }
            }
        }
        callback.onTracks(formats);
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        this.seekMap = seekMap;
        callback.onSeekMap(seekMap);
    }

    /** Keeps the format; drops the sample data. */
    private final class Track implements TrackOutput {

        private final int type;
        private Format format;

        Track(int type) {
            this.type = type;
        }

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length) {
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset) {
            if (timeUs != C.TIME_UNSET) {
                largestSampleUs = Math.max(largestSampleUs, timeUs);
                callback.onSample(type, timeUs);
            }
        }
    }
}
