// Stand-in for the forked ExoPlayer: loads the playlists of an HLS stream for the HLS source.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public interface HlsPlaylistTracker {

    interface Factory {
        /** A tracker that loads playlists through sources of the given factory. */
        HlsPlaylistTracker createTracker(DataSource.Factory dataSourceFactory);
    }

    /**
     * Loads the playlist at the URL. The HLS source calls it once for the URI it plays, then for
     * the chosen variant, and again for each refresh of a live media playlist.
     */
    HlsPlaylist loadPlaylist(Uri url) throws IOException;

    /** The source no longer needs the tracker. */
    void stop();
}
