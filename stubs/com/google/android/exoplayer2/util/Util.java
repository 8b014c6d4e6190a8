// Stand-in for the forked ExoPlayer: device facts and small helpers.
package com.google.android.exoplayer2.util;

import android.os.Build;

import com.google.android.exoplayer2.C;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String DEVICE = Build.DEVICE;
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private Util() {}

    /** The media time that passes while the given playout time plays at the speed. */
    public static long getMediaDurationForPlayoutDuration(long playoutDuration, float speed) {
        return speed == 1f ? playoutDuration : Math.round(playoutDuration * (double) speed);
    }

    /** The playout time that the given media time takes at the speed. */
    public static long getPlayoutDurationForMediaDuration(long mediaDuration, float speed) {
        return speed == 1f ? mediaDuration : Math.round(mediaDuration / (double) speed);
    }

    /** C.TYPE_DASH, TYPE_SS, TYPE_HLS or TYPE_OTHER from a file name or path. */
    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            // Ignored.
        }
    }
}
