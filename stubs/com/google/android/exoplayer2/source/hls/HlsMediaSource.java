// Stand-in for the forked ExoPlayer: plays an HLS stream: first variant, segments in order, live playlists reloaded.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DataSpecHolder;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaLoader;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistTracker;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;
import java.util.Collections;

public final class HlsMediaSource extends BaseMediaSource {

    /** Live playback starts this many segments before the end of the playlist. */
    private static final int LIVE_START_SEGMENTS = 3;

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private HlsExtractorFactory extractorFactory = HlsExtractorFactory.DEFAULT;
        private HlsPlaylistTracker.Factory playlistTrackerFactory = DefaultHlsPlaylistTracker.FACTORY;
        private final LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
        private boolean alternateMediaAudio = true;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorFactory(HlsExtractorFactory extractorFactory) {
            this.extractorFactory = extractorFactory;
            return this;
        }

        public Factory setPlaylistTrackerFactory(HlsPlaylistTracker.Factory playlistTrackerFactory) {
            this.playlistTrackerFactory = playlistTrackerFactory;
            return this;
        }

        /** Fork: #EXT-X-MEDIA audio renditions are ignored (the stand-in plays only variants anyway). */
        public Factory disableAlternateMediaAudio() {
            alternateMediaAudio = false;
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, this);
        }
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final HlsExtractorFactory extractorFactory;
    private final HlsPlaylistTracker.Factory playlistTrackerFactory;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;

    private HlsMediaSource(Uri uri, Factory factory) {
        this.uri = uri;
        this.dataSourceFactory = factory.dataSourceFactory;
        this.extractorFactory = factory.extractorFactory;
        this.playlistTrackerFactory = factory.playlistTrackerFactory;
        this.loadErrorHandlingPolicy = factory.loadErrorHandlingPolicy;
    }

    @Override
    public void load(MediaLoader loader) throws IOException, InterruptedException {
        HlsPlaylistTracker tracker = playlistTrackerFactory.createTracker(dataSourceFactory);
        TimestampAdjuster timestampAdjuster = new TimestampAdjuster(0);
        Uri[] mediaUri = {uri};
        Format[] variant = {Format.createContainerFormat("0", null, MimeTypes.APPLICATION_M3U8, null,
                Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE)};
        long[] nextSequence = {-1};
        long[] chunkStartUs = {0};
        Extractor[] extractor = new Extractor[1];
        boolean[] reusable = new boolean[1];
        try {
            loader.loadWithRetries(this, loadErrorHandlingPolicy, uri, () -> {
                HlsPlaylist playlist = tracker.loadPlaylist(mediaUri[0]);
                if (playlist instanceof HlsMasterPlaylist) {
                    HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;
                    if (master.variants.isEmpty()) {
                        throw new com.google.android.exoplayer2.ParserException("No variant in " + uri);
                    }
                    // Only the first variant is ever played, and the audio and subtitle renditions
                    // are never loaded. ExoPlayer's HLS source exposes all variants as one track
                    // group and switches among them, and it plays renditions as tracks of their
                    // own.
                    mediaUri[0] = resolve(master.baseUri, master.variants.get(0).url);
                    variant[0] = master.variants.get(0).format;
                    playlist = tracker.loadPlaylist(mediaUri[0]);
                }
                HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;
                if (nextSequence[0] < 0) {
                    nextSequence[0] = media.hasEndTag ? media.mediaSequence
                            : Math.max(media.mediaSequence, media.mediaSequence + media.segments.size() - LIVE_START_SEGMENTS);
                }
                boolean loadedAny = false;
                for (int i = 0; i < media.segments.size() && !loader.isCanceled(); i++) {
                    if (media.mediaSequence + i < nextSequence[0]) {
                        continue;
                    }
                    HlsMediaPlaylist.Segment segment = media.segments.get(i);
                    DataSpec dataSpec = new DataSpec(resolve(media.baseUri, segment.url));
                    DataSource dataSource = loader.createDataSource(dataSourceFactory);
                    try {
                        long length = dataSource.open(dataSpec);
                        DefaultExtractorInput input = new DefaultExtractorInput(dataSource, 0, length);
                        // No muxed caption formats are passed, so captions declared by the master
                        // playlist are not read out of the segments as ExoPlayer's HLS source
                        // does.
                        HlsExtractorFactory.Result result = extractorFactory.createExtractor(
                                reusable[0] ? extractor[0] : null, dataSpec.uri, variant[0],
                                Collections.emptyList(), timestampAdjuster, dataSource.getResponseHeaders(), input);
                        if (result.extractor != extractor[0]) {
                            extractor[0] = result.extractor;
                            extractor[0].init(loader);
                        }
                        reusable[0] = result.isReusable;
                        extractor[0].updateInput(dataSpec, chunkStartUs[0], variant[0], timestampAdjuster, input);
                        loader.extract(extractor[0], input, new PositionHolder(), new DataSpecHolder());
                    } finally {
                        MediaLoader.closeQuietly(dataSource);
                    }
                    chunkStartUs[0] += segment.durationUs;
                    nextSequence[0] = media.mediaSequence + i + 1;
                    loadedAny = true;
                }
                if (media.hasEndTag || loader.isCanceled()) {
                    return true;
                }
                if (!loadedAny) {
                    Thread.sleep(Math.max(500, C.usToMs(media.targetDurationUs) / 2));
                }
                return false;
            });
        } finally {
            tracker.stop();
        }
    }

    private static Uri resolve(String baseUri, String url) {
        return Uri.parse(java.net.URI.create(baseUri).resolve(url.replace(" ", "%20")).toString());
    }
}
