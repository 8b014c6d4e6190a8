// Stand-in for the forked ExoPlayer: loads and parses each playlist as it is asked for.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public final class DefaultHlsPlaylistTracker implements HlsPlaylistTracker {

    public static final Factory FACTORY = DefaultHlsPlaylistTracker::new;

    private final DataSource.Factory dataSourceFactory;
    private final HlsPlaylistParser parser = new HlsPlaylistParser();

    public DefaultHlsPlaylistTracker(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Each call loads and parses the playlist anew and keeps nothing. ExoPlayer's tracker keeps
     * the latest copy of each playlist and refreshes live ones on its own schedule.
     */
    @Override
    public HlsPlaylist loadPlaylist(Uri url) throws IOException {
        DataSourceInputStream stream =
                new DataSourceInputStream(dataSourceFactory.createDataSource(), new DataSpec(url));
        try {
            return parser.parse(url, stream);
        } finally {
            Util.closeQuietly(stream);
        }
    }

    @Override
    public void stop() {}
}
