// Stand-in for the forked ExoPlayer: MIME type names and their track types.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

public final class MimeTypes {

    public static final String VIDEO_MPEG2 = "video/mpeg2";
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEO_MP2T = "video/mp2t";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String AUDIO_MPEG = "audio/mpeg";
    public static final String AUDIO_AC3 = "audio/ac3";
    public static final String AUDIO_E_AC3 = "audio/eac3";
    public static final String AUDIO_AC4 = "audio/ac4";
    public static final String AUDIO_DTS = "audio/vnd.dts";
    public static final String AUDIO_RAW = "audio/raw";
    public static final String TEXT_VTT = "text/vtt";
    public static final String APPLICATION_MP4 = "application/mp4";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_WEBM = "application/webm";
    public static final String APPLICATION_ID3 = "application/id3";
    public static final String APPLICATION_CEA608 = "application/cea-608";
    public static final String APPLICATION_CEA708 = "application/cea-708";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String APPLICATION_TTML = "application/ttml+xml";
    public static final String APPLICATION_TX3G = "application/x-quicktime-tx3g";
    public static final String APPLICATION_MP4CEA608 = "application/x-mp4-cea-608";
    public static final String APPLICATION_RAWCC = "application/x-rawcc";
    public static final String APPLICATION_VOBSUB = "application/vobsub";
    public static final String APPLICATION_PGS = "application/pgs";
    public static final String APPLICATION_SCTE35 = "application/x-scte35";
    public static final String APPLICATION_CAMERA_MOTION = "application/x-camera-motion";
    public static final String APPLICATION_EMSG = "application/x-emsg";
    public static final String APPLICATION_DVBSUBS = "application/dvbsubs";
    public static final String APPLICATION_EXIF = "application/x-exif";
    public static final String APPLICATION_ICY = "application/x-icy";
    /** DVB teletext subtitles (fork). */
    public static final String APPLICATION_TTX = "application/x-teletext";

    private MimeTypes() {}

    public static boolean isAudio(String mimeType) {
        return "audio".equals(getTopLevelType(mimeType));
    }

    public static boolean isVideo(String mimeType) {
        return "video".equals(getTopLevelType(mimeType));
    }

    public static boolean isText(String mimeType) {
        return "text".equals(getTopLevelType(mimeType));
    }

    public static boolean isApplication(String mimeType) {
        return "application".equals(getTopLevelType(mimeType));
    }

    /** The C.TRACK_TYPE_* that plays the MIME type. */
    public static int getTrackType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (isAudio(mimeType)) {
            return C.TRACK_TYPE_AUDIO;
        } else if (isVideo(mimeType)) {
            return C.TRACK_TYPE_VIDEO;
        } else if (isText(mimeType)) {
            return C.TRACK_TYPE_TEXT;
        }
        switch (mimeType) {
            case APPLICATION_CEA608: case APPLICATION_CEA708: case APPLICATION_MP4CEA608:
            case APPLICATION_SUBRIP: case APPLICATION_TTML: case APPLICATION_TX3G:
            case APPLICATION_RAWCC: case APPLICATION_VOBSUB: case APPLICATION_PGS:
            case APPLICATION_DVBSUBS: case APPLICATION_TTX:
                return C.TRACK_TYPE_TEXT;
            case APPLICATION_ID3: case APPLICATION_EMSG: case APPLICATION_SCTE35:
                return C.TRACK_TYPE_METADATA;
            case APPLICATION_CAMERA_MOTION:
                return C.TRACK_TYPE_CAMERA_MOTION;
            default:
                return C.TRACK_TYPE_UNKNOWN;
        }
    }

    /** The audio MIME type of the first audio codec in an RFC 6381 codecs string, or null. */
    public static String getAudioMediaMimeType(String codecs) {
        return getMediaMimeType(codecs, "audio");
    }

    /** The video MIME type of the first video codec in an RFC 6381 codecs string, or null. */
    public static String getVideoMediaMimeType(String codecs) {
        return getMediaMimeType(codecs, "video");
    }

    /** The MIME type of one RFC 6381 codec string, or null when unknown. */
    public static String getMediaMimeType(String codec) {
        if (codec == null) {
            return null;
        }
        String c = codec.trim().toLowerCase();
        String prefix = c.contains(".") ? c.substring(0, c.indexOf('.')) : c;
        switch (prefix) {
            case "avc1": case "avc3": return VIDEO_H264;
            case "hev1": case "hvc1": return VIDEO_H265;
            case "vp9": case "vp09": return "video/x-vnd.on2.vp9";
            case "av01": return "video/av01";
            case "mp4v": return "video/mp4v-es";
            // Only the object types 6b and 69 are read here, and every other mp4a codec gives AAC;
            // ExoPlayer maps the hex object type, so mp4a.a5 gives audio/ac3 there but
            // audio/mp4a-latm here.
            case "mp4a": return c.startsWith("mp4a.6b") || c.startsWith("mp4a.69") ? AUDIO_MPEG : AUDIO_AAC;
            case "ac-3": case "dac3": return AUDIO_AC3;
            case "ec-3": case "dec3": return AUDIO_E_AC3;
            case "ac-4": return AUDIO_AC4;
            // dtsh and dtsl give audio/vnd.dts in this stub, whereas ExoPlayer gives the DTS-HD
            // type audio/vnd.dts.hd for them.
            case "dtsc": case "dtse": case "dtsh": case "dtsl": return AUDIO_DTS;
            case "opus": return "audio/opus";
            case "vorbis": return "audio/vorbis";
            case "flac": return "audio/flac";
            case "stpp": return APPLICATION_TTML;
            case "wvtt": return TEXT_VTT;
            // Codecs that ExoPlayer maps but this stub does not list, such as vp8, vp08 and dac4,
            // give null here.
            default: return null;
        }
    }

    private static String getMediaMimeType(String codecs, String topLevelType) {
        if (codecs == null) {
            return null;
        }
        for (String codec : codecs.split(",")) {
            String mimeType = getMediaMimeType(codec);
            if (mimeType != null && topLevelType.equals(getTopLevelType(mimeType))) {
                return mimeType;
            }
        }
        return null;
    }

    private static String getTopLevelType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int slash = mimeType.indexOf('/');
        return slash == -1 ? null : mimeType.substring(0, slash);
    }
}
