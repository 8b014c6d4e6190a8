// Stand-in for the forked ExoPlayer: a SmoothStreaming source; the stand-in player does not play SmoothStreaming and reports a source error.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaLoader;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class SsMediaSource extends BaseMediaSource {

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The data source factory is dropped here, whereas ExoPlayer's factory uses it to load the
         * manifest and the chunks.
         */
        public SsMediaSource createMediaSource(Uri uri) {
            return new SsMediaSource(uri);
        }
    }

    private final Uri uri;

    private SsMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void load(MediaLoader loader) throws IOException {
        throw new ParserException("SmoothStreaming is not played by the stand-in: " + uri);
    }
}
