// Stand-in for libVLC's Media (org.videolan.libvlc), called members only: nothing is parsed, so it has no tracks or length.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public static class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }

    public static class Track {
        public static class Type {
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public int type;
        public int id;
        public String originalCodec;
    }

    public static class VideoTrack extends Track {
        public int width;
        public int height;
        public int frameRateNum;
        public int frameRateDen;
    }

    public static class Stats {
        public float inputBitrate;
    }

    public Media(LibVLC libVLC, Uri uri) {
    }

    /**
     * Ignored in this stub, while libVLC turns it into hardware-decoding options of the media.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public long getDuration() {
        return 0;
    }

    public int getTrackCount() {
        return 0;
    }

    public Track getTrack(int index) {
        return null;
    }

    public Stats getStats() {
        return null;
    }

    public void release() {
    }
}
