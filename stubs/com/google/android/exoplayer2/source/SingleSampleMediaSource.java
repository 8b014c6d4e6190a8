// Stand-in for the forked ExoPlayer: a file played as one sample of a given format (side-loaded subtitles).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.IOException;

/**
 * Every byte read is thrown away here, whereas ExoPlayer's SingleSampleMediaSource keeps the whole
 * file in memory and hands it on as the track's one sample.
 */
public final class SingleSampleMediaSource extends BaseMediaSource {

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(uri, dataSourceFactory, format, durationUs);
        }
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    final Format format;
    private final long durationUs;

    private SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Format format, long durationUs) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.format = format;
        this.durationUs = durationUs;
    }

    /** Reads the whole file, which is the track's one sample. */
    @Override
    public void load(MediaLoader loader) throws IOException, InterruptedException {
        loader.addDeclaredTrack(format);
        loader.endTracks();
        loader.loadWithRetries(this, new DefaultLoadErrorHandlingPolicy(), uri, () -> {
            DataSource dataSource = loader.createDataSource(dataSourceFactory);
            try {
                dataSource.open(new DataSpec(uri));
                byte[] buffer = new byte[4096];
                while (!loader.isCanceled() && dataSource.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                    // The sample is not decoded here.
                }
                return true;
            } finally {
                MediaLoader.closeQuietly(dataSource);
            }
        });
        loader.seekMap(new com.google.android.exoplayer2.extractor.SeekMap.Unseekable(durationUs));
    }
}
