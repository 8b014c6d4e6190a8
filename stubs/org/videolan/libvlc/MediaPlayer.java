// Stand-in for libVLC's MediaPlayer (org.videolan.libvlc), called members only: with no native engine, playing reports an error event.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESSelected = 0x116;

        public final int type;

        Event(int type) {
            this.type = type;
        }

        public long getLengthChanged() {
            return 0;
        }

        public int getVoutCount() {
            return 0;
        }

        public long getTimeChanged() {
            return 0;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public int id;
        public String name;
    }

    public interface VLCVout {
        boolean areViewsAttached();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Media media;
    private EventListener listener;
    private String aspectRatio;
    private boolean attached;

    public MediaPlayer(LibVLC libVLC) {
    }

    /**
     * Only sets the flag that getVLCVout reports; libVLC binds its video output to the layout
     * here.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        attached = true;
    }

    public VLCVout getVLCVout() {
        return () -> attached;
    }

    public void setAudioDigitalOutputEnabled(boolean enabled) {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Starts nothing and posts EncounteredError to the main looper. It is delivered only if a
     * listener and a media are still set when it runs. libVLC would begin playback instead.
     */
    public void play() {
        handler.post(() -> {
            if (listener != null && media != null) listener.onEvent(new Event(Event.EncounteredError));
        });
    }

    public void pause() {
    }

    public boolean isPlaying() {
        return false;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    public void setTime(long time) {
    }

    public long getTime() {
        return 0;
    }

    public float getRate() {
        return 1f;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public boolean addSlave(int type, String path, boolean select) {
        return false;
    }

    /**
     * Null here, like the audio and subtitle lists below, while libVLC returns the tracks of the
     * playing media.
     */
    public TrackDescription[] getVideoTracks() {
        return null;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getVideoTrack() {
        return -1;
    }

    public int getAudioTrack() {
        return -1;
    }

    public int getSpuTrack() {
        return -1;
    }

    public boolean setVideoTrack(int index) {
        return false;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public boolean setSpuTrack(int index) {
        return false;
    }

    public void setVideoTrackEnabled(boolean enabled) {
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }
}
