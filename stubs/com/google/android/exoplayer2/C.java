// Stand-in for the forked ExoPlayer: constants (2.11 values) and time helpers.
package com.google.android.exoplayer2;

import android.util.Log;

import java.util.Locale;

public final class C {

    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int INDEX_UNSET = -1;
    public static final int POSITION_UNSET = -1;
    public static final int LENGTH_UNSET = -1;
    public static final long MICROS_PER_SECOND = 1000000L;

    public static final int RESULT_END_OF_INPUT = -1;
    public static final int RESULT_MAX_LENGTH_EXCEEDED = -2;
    public static final int RESULT_NOTHING_READ = -3;
    public static final int RESULT_BUFFER_READ = -4;
    public static final int RESULT_FORMAT_READ = -5;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_DEFAULT = 0;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_METADATA = 4;
    public static final int TRACK_TYPE_CAMERA_MOTION = 5;
    public static final int TRACK_TYPE_NONE = 6;

    public static final int DATA_TYPE_MEDIA = 1;
    public static final int DATA_TYPE_MANIFEST = 4;

    public static final int SELECTION_FLAG_DEFAULT = 1;
    public static final int SELECTION_FLAG_FORCED = 1 << 1;
    public static final int SELECTION_FLAG_AUTOSELECT = 1 << 2;

    public static final int ROLE_FLAG_MAIN = 1;
    public static final int ROLE_FLAG_ALTERNATE = 1 << 1;
    public static final int ROLE_FLAG_SUPPLEMENTARY = 1 << 2;
    public static final int ROLE_FLAG_COMMENTARY = 1 << 3;
    public static final int ROLE_FLAG_CAPTION = 1 << 6;
    public static final int ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND = 1 << 10;

    public static final int BUFFER_FLAG_KEY_FRAME = 1;
    public static final int BUFFER_FLAG_END_OF_STREAM = 1 << 2;

    public static final int ENCODING_PCM_16BIT = 2;
    public static final int AUDIO_SESSION_ID_UNSET = 0;
    public static final String LANGUAGE_UNDETERMINED = "und";
    public static final int DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024;

    /** Prefix of the ids of side-loaded subtitle tracks (fork). */
    public static final String FORMAT_ID_SIDE_LOAD = "sideload";

    private C() {}

    public static long usToMs(long timeUs) {
        return (timeUs == TIME_UNSET || timeUs == TIME_END_OF_SOURCE) ? timeUs : (timeUs / 1000);
    }

    public static long msToUs(long timeMs) {
        return (timeMs == TIME_UNSET || timeMs == TIME_END_OF_SOURCE) ? timeMs : (timeMs * 1000);
    }

    /** Debug log of the fork, printf style. */
    public static void debugLog(String format, Object... args) {
        Log.d("ExoPlayerLib", args.length == 0 ? format : String.format(Locale.US, format, args));
    }
}
