/*
 * Wraps another playlist tracker and taps the media playlists it loads. loadPlaylist delegates to
 * the wrapped tracker. When the result is a media playlist rather than a master one, it is passed
 * to HlsPlaylistUpdateObserver.INSTANCE before being returned. stop only delegates.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.net.Uri;

import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistTracker;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

import tv.solvinia.mytvonline.exolib.upstream.hls.HlsPlaylistUpdateObserver;
import tv.solvinia.mytvonline.exolib.util.SolviniaDatabase;

/**
 * Loads the playlists of a live HLS channel and hands every media playlist it loads, the first
 * and each refresh, to the receivers of HlsPlaylistUpdateObserver.
 */
public class SolviniaHlsPlaylistTracker implements HlsPlaylistTracker {

    public static class FACTORY implements HlsPlaylistTracker.Factory {
        public final SolviniaDatabase.Directory directory;

        public FACTORY(SolviniaDatabase.Directory directory) {
            this.directory = directory;
        }

        @Override
        public HlsPlaylistTracker createTracker(DataSource.Factory dataSourceFactory) {
            // Each call wraps a fresh DefaultHlsPlaylistTracker built on the given data source
            // factory.
            return new SolviniaHlsPlaylistTracker(new DefaultHlsPlaylistTracker(dataSourceFactory));
        }
    }

    public final HlsPlaylistTracker tracker;

    public SolviniaHlsPlaylistTracker(HlsPlaylistTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public HlsPlaylist loadPlaylist(Uri url) throws IOException {
        HlsPlaylist playlist = tracker.loadPlaylist(url);
        if (playlist instanceof HlsMediaPlaylist) {
            // Runs synchronously inside loadPlaylist, so a slow receiver delays the load and an
            // exception from a receiver fails it.
            HlsPlaylistUpdateObserver.INSTANCE.notifyUpdatePlaylist((HlsMediaPlaylist) playlist);
        }
        return playlist;
    }

    @Override
    public void stop() {
        tracker.stop();
    }
}
