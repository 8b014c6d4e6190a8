/*
 * Process-wide singleton that fans out each updated HLS media playlist to its registered
 * receivers. Callers add a Receiver, and each notifyUpdatePlaylist call passes the same playlist
 * to every receiver in registration order.
 */
package tv.solvinia.mytvonline.exolib.upstream.hls;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

import java.util.ArrayList;
import java.util.List;

public enum HlsPlaylistUpdateObserver {
    INSTANCE;

    public interface Receiver {
        void notifyUpdatePlaylist(HlsMediaPlaylist playlist);
    }

    /**
     * A receiver added twice is notified twice, and removeReceiver drops only one occurrence.
     */
    public final List<Receiver> receivers = new ArrayList<>();

    public void addReceiver(Receiver receiver) {
        receivers.add(receiver);
    }

    public void notifyUpdatePlaylist(HlsMediaPlaylist playlist) {
        for (Receiver receiver : receivers) {
            receiver.notifyUpdatePlaylist(playlist);
        }
    }
    public void removeReceiver(Receiver receiver) {
        receivers.remove(receiver);
    }
}
