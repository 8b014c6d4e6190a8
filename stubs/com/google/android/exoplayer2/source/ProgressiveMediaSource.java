// Stand-in for the forked ExoPlayer: a single stream read through the first extractor that recognises it (fork: selection callback).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Predicate;

import java.io.IOException;

public final class ProgressiveMediaSource extends BaseMediaSource {

    /**
     * This factory lacks ExoPlayer's settings for the custom cache key, the tag and the
     * continue-loading interval.
     */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private final ExtractorsFactory extractorsFactory;
        private LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, new DefaultExtractorsFactory());
        }

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri, dataSourceFactory, extractorsFactory, loadErrorHandlingPolicy);
        }
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private Predicate<Extractor> onSelectedExtractor;

    private ProgressiveMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    }

    /** Fork: told which extractor recognised the stream. */
    public void setOnSelectedExtractor(Predicate<Extractor> onSelectedExtractor) {
        this.onSelectedExtractor = onSelectedExtractor;
    }

    @Override
    public void load(MediaLoader loader) throws IOException, InterruptedException {
        // Loading runs here on the caller's thread through the loader, with no sample queues or
        // timeline. ExoPlayer's version creates a ProgressiveMediaPeriod whose Loader runs the
        // extraction.
        loader.loadProgressive(this, uri, dataSourceFactory, extractorsFactory, loadErrorHandlingPolicy,
                onSelectedExtractor);
    }
}
