/*
 * Builds the text shown for a track in the track selection UI from an ExoPlayer Format.
 * getTrackName infers whether the track is video, audio or something else, then joins the
 * non-empty parts with the localized list pattern. Video gets its codec, audio gets language or
 * label plus codec plus channel layout, and other tracks get role, or language and codec. Codec
 * names come from fixed MIME type tables, and closed captions are recognized by MIME type or by
 * role flags. Localized text comes from the Resources held by the instance.
 */
package tv.solvinia.mytvonline.exoplayer.policies.extension;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

import tv.solvinia.mytvonline.real.R;

public class FlexibleTrackNameProvider implements TrackNameProvider {
    private final Resources resources;

    public FlexibleTrackNameProvider(Resources resources) {
        // Every localized piece needs these resources, so a null is rejected at construction
        // rather than at the first track name.
        this.resources = Assertions.checkNotNull(resources);
    }

    @Override
    public String getTrackName(Format format) {

        String trackName;
        int trackType = inferPrimaryTrackType(format);
        // Video shows only the codec, e.g. video/avc gives H.264; resolution and bitrate are not
        // included.
        if (trackType == C.TRACK_TYPE_VIDEO) {
            trackName = joinWithSeparator(parseMimeTypeToCodecName(format.sampleMimeType));
        } else if (trackType == C.TRACK_TYPE_AUDIO) {
            // Example: an English stereo track of type audio/mp4a-latm gives the language display
            // name, AAC and the stereo string, joined pairwise by the exo_item_list pattern.
            trackName =
                    joinWithSeparator(
                            buildLanguageOrLabelString(format),
                            parseMimeTypeToCodecName(format.sampleMimeType),
                            buildAudioChannelString(format));
        } else {
            // Caption tracks show only their role, which buildRoleString turns into the closed
            // caption string; language and codec are left out.
            if (isClosedCaption(format)) {
                trackName = joinWithSeparator(buildRoleString(format));
            } else {
                trackName = joinWithSeparator(buildLanguageOrLabelString(format),
                        parseMimeTypeToCodecName(format.sampleMimeType));
            }
        }

        // joinWithSeparator returns "" when every part is empty, so the codec name, raw MIME type
        // or UNKNOWN is used instead.
        return trackName.length() == 0 ? parseMimeTypeToCodecName(format.sampleMimeType) : trackName;
    }

    private String buildAudioChannelString(Format format) {
        int channelCount = format.channelCount;
        // An unknown or non-positive channel count adds nothing to the name.
        if (channelCount == Format.NO_VALUE || channelCount < 1) {
            return "";
        }
        switch (channelCount) {
            case 1:
                return resources.getString(R.string.exo_track_mono);
            case 2:
                return resources.getString(R.string.exo_track_stereo);
            // Six or seven channels both map to the 5.1 label and eight to 7.1. Counts of 3 to 5,
            // and above 8, use the generic surround string.
            case 6:
            case 7:
                return resources.getString(R.string.track_5_point_1);
            case 8:
                return resources.getString(R.string.track_7_point_1);
            default:
                return resources.getString(R.string.exo_track_surround);
        }
    }

    private String buildLanguageOrLabelString(Format format) {
        // Language and role come first. The format label stands in only when both are empty, so a
        // labelled track with a known language never shows its label.
        String languageAndRole = joinWithSeparator(buildLanguageString(format), buildRoleString(format));
        return TextUtils.isEmpty(languageAndRole) ? buildLabelString(format) : languageAndRole;
    }

    private String buildLabelString(Format format) {
        return TextUtils.isEmpty(format.label)?"":format.label;
    }

    private String buildLanguageString(Format format) {
        String language = format.language;
        // The undetermined language code is treated like a missing one, so it never shows as a
        // name.
        if (TextUtils.isEmpty(language) || C.LANGUAGE_UNDETERMINED.equals(language)) {
            return "";
        }

        // From API 21 the tag is parsed as BCP 47, so a value like en-US keeps its region. Older
        // versions take the whole string as a language code.
        Locale languageLocale =
                Util.SDK_INT >= 21
                        ? Locale.forLanguageTag(language)
                        : new Locale(language);
        // The display name is given in the device's default locale, not in the track's own
        // language.
        return languageLocale.getDisplayName();
    }

    private String buildRoleString(Format format) {
        // A caption track reports only the caption role; its alternate, supplementary and
        // commentary flags are not read.
        if (isClosedCaption(format)) {
            return joinWithSeparator(resources.getString(R.string.closed_caption));
        }
        String roles = "";
        // Each set flag is appended in a fixed order, e.g. alternate plus commentary gives both
        // strings joined by the list pattern.
        if ((format.roleFlags & C.ROLE_FLAG_ALTERNATE) != 0) {
            roles = resources.getString(R.string.exo_track_role_alternate);
        }
        if ((format.roleFlags & C.ROLE_FLAG_SUPPLEMENTARY) != 0) {
            roles = joinWithSeparator(roles, resources.getString(R.string.exo_track_role_supplementary));
        }
        if ((format.roleFlags & C.ROLE_FLAG_COMMENTARY) != 0) {
            roles = joinWithSeparator(roles, resources.getString(R.string.exo_track_role_commentary));
        }
        return roles;
    }

    private String joinWithSeparator(String... items) {
        String itemList = "";
        for (String item : items) {
            // Empty parts are skipped so no stray separators appear. Items must not be null, since
            // length() is called on each.
            if (item.length() > 0) {
                if (TextUtils.isEmpty(itemList)) {
                    itemList = item;
                } else {
                    // Joining folds from the left: for parts A, B and C the pattern is applied to
                    // A and B, then to that result and C.
                    itemList = resources.getString(R.string.exo_item_list, itemList, item);
                }
            }
        }
        return itemList;
    }


    /**
     * Returns a track type using {@link MimeTypes#getTrackType(String)} when possible, falling back
     * to the codecs and then to the video or audio properties of the format.
     */
    private static int inferPrimaryTrackType(Format format) {
        // A recognized sample MIME type decides first. Codecs, then dimensions, then channel count
        // or sample rate are consulted only while the result is still unknown.
        int result = MimeTypes.getTrackType(format.sampleMimeType);
        if (result != C.TRACK_TYPE_UNKNOWN) {
            return result;
        }
        if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
            return C.TRACK_TYPE_VIDEO;
        }
        if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
            return C.TRACK_TYPE_AUDIO;
        }
        // Some formats use a custom MIME type but may have width/height/channel/sample rate set.
        if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
            return C.TRACK_TYPE_VIDEO;
        }
        if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
            return C.TRACK_TYPE_AUDIO;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    /**
     * Dispatches on the top-level type. A MIME type outside audio, video, text and application is
     * returned unchanged, and a null one gives "UNKNOWN".
     */
    private String parseMimeTypeToCodecName(String mimeType) {
        // Each sub-parser receives only MIME types of its own top level. An unmatched value there
        // yields UNKNOWN rather than the raw string.
        if (MimeTypes.isAudio(mimeType)) {
            return parseAudioMimeTypeToCodecName(mimeType);
        }
        if (MimeTypes.isVideo(mimeType)) {
            return parseVideoMimeTypeToCodecName(mimeType);
        }
        if (MimeTypes.isText(mimeType)) {
            return parseTextMimeTypeToCodecName(mimeType);
        }
        if (MimeTypes.isApplication(mimeType)) {
            return parseApplicationMimeTypeToCodecName(mimeType);
        }
        return mimeType == null ? "UNKNOWN" : mimeType;
    }

    /**
     * Returns whether the {@link Format} represents a closed caption track.
     *
     * @param format The {@link Format} to check.
     * @return Whether the {@link Format} represents a closed caption track.
     */
    public static boolean isClosedCaption(Format format) {
        // A null format fails here rather than at the field access.
        Format checkedFormat = Assertions.checkNotNull(format);
        // A caption MIME type alone decides true; otherwise the caption or
        // describes-music-and-sound role flags mark the track as a caption.
        if (isClosedCaption(checkedFormat.sampleMimeType)) {
            return isClosedCaption(checkedFormat.sampleMimeType);
        }
        return (checkedFormat.roleFlags & (C.ROLE_FLAG_CAPTION | C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND)) != 0;
    }

    /**
     * Returns whether the {@link Format#sampleMimeType sampleMimType} represents is closed caption
     * mimetype, {@code false} otherwise.
     *
     * @param mimeType mimeType to check if its closed caption mimetype.
     */
    public static boolean isClosedCaption(String mimeType) {
        // A null mimeType is no caption type, and a switch on a null String would throw
        // NullPointerException.
        if (mimeType == null) {
            return false;
        }
        switch (mimeType) {
            // Only these three CEA types count, so other text formats such as text/vtt return
            // false here even when they carry captions.
            case MimeTypes.APPLICATION_MP4CEA608:
            case MimeTypes.APPLICATION_CEA608:
            case MimeTypes.APPLICATION_CEA708:
                return true;
            default:
                return false;
        }
    }

    public static String parseAudioMimeTypeToCodecName(String mimeType) {
        // Matching is exact and case-sensitive: a MIME type with parameters matches only when
        // listed with them, as the lbr profile entry is. A null argument throws
        // NullPointerException from the String switch.
        switch (mimeType) {
            case "audio/mp4":
                return "MP4a";
            case "audio/mp4a-latm":
                return "AAC";
            case "audio/mpeg":
                return "MP3";
            case "audio/mpeg-L1":
                return "MP1";
            case "audio/mpeg-L2":
                return "MP2";
            case "audio/ac3":
                return "DD";
            case "audio/eac3":
                return "DD+";
            case "audio/eac3-joc":
                return "DD+ ATMOS";
            case "audio/true-hd":
                return "TrueHD";
            case "audio/dtshd":
                return "DTS";
            case "audio/dts.hd":
                return "DTS-HD";
            case "audio/dtshd;profile=lbr":
                return "DTS EXPRESS";
            case "audio/vorbis":
                return "VORBIS";
            case "audio/opus":
                return "OPUS";
            case "audio/3gpp":
                return "AMR NB";
            case "audio/amr-wb":
                return "AMR WB";
            case "audio/flac":
                return "FLAC";
            case "audio/alac":
                return "ALAC";
            case "audio/gsm":
                return "MSGSM";
            case "audio/raw":
                return "RAW";
            case "audio/g711-alaw":
                return "ALAW";
            case "audio/g711-mlaw":
                return "MLAW";
            case "audio/ac4":
                return "Dolby AC-4";
            case "audio/webm":
                return "WEBMa";
            default:
                return "UNKNOWN";
        }
    }

    public static String parseVideoMimeTypeToCodecName(String mimeType) {
        // Most entries name the codec, but video/mp4, video/mpeg and video/webm give
        // container-style names. Unlisted types give UNKNOWN.
        switch (mimeType) {
            case "video/3gpp":
                return "H.263";
            case "video/avc":
                return "H.264";
            case "video/hevc":
                return "H.265";
            case "video/x-vnd.on2.vp8":
                return "VP8";
            case "video/x-vnd.on2.vp9":
                return "VP9";
            case "video/av01":
                return "AV1";
            case "video/mp4":
                return "MP4";
            case "video/mpeg2":
                return "MPEG2";
            case "video/wvc1":
                return "VC1";
            case "video/mp4v-es":
                return "MP4V";
            case "video/divx":
                return "DIVX";
            case "video/dolby-vision":
                return "DOLBY VISION";
            case "video/mpeg":
                return "MPEG";
            case "video/webm":
                return "WEBM";
            default:
                return "UNKNOWN";
        }
    }

    static String parseTextMimeTypeToCodecName(String mimeType) {
        // Only text/vtt and text/x-ssa have short names; any other text type gives UNKNOWN.
        switch (mimeType) {
            case "text/vtt":
                return "VTT";
            case "text/x-ssa":
                return "SSA";
            default:
                return "UNKNOWN";
        }
    }

    public static String parseApplicationMimeTypeToCodecName(String mimeType) {
        // Library constants cover formats the library defines. The trailing literals cover
        // manifest and subtitle types, e.g. application/dash+xml gives MPD.
        switch (mimeType) {
            case MimeTypes.APPLICATION_MP4:
                return "MP4";
            case MimeTypes.APPLICATION_WEBM:
                return "WEBM";
            case MimeTypes.APPLICATION_EXIF:
                return "EXIF";
            case MimeTypes.APPLICATION_ID3:
                return "ID3";
            case MimeTypes.APPLICATION_EMSG:
                return "EMSG";
            case MimeTypes.APPLICATION_TTML:
                return "TTML";
            case MimeTypes.APPLICATION_SUBRIP:
                return "SUBRIP";
            case MimeTypes.APPLICATION_TX3G:
                return "TX3G";
            case MimeTypes.APPLICATION_CEA608:
                return "CEA608";
            case MimeTypes.APPLICATION_MP4CEA608:
                return "MP4CEA608";
            case MimeTypes.APPLICATION_CEA708:
                return "CEA708";
            case MimeTypes.APPLICATION_RAWCC:
                return "RAWCC";
            case MimeTypes.APPLICATION_VOBSUB:
                return "VOBSUB";
            case MimeTypes.APPLICATION_PGS:
                return "PGS";
            case MimeTypes.APPLICATION_SCTE35:
                return "SCTE35";
            case MimeTypes.APPLICATION_CAMERA_MOTION:
                return "CAMERA MOTION";
            case MimeTypes.APPLICATION_ICY:
                return "ICY";
            case "application/x-mpegURL":
                return "M3U8";
            case "application/vnd.ms-sstr+xml":
                return "SS";
            case "application/x-mp4-vtt":
                return "MP4VTT";
            case "application/dash+xml":
                return "MPD";
            case "application/ttxsubs":
                return "TTX SUBS";
            case "application/dvbsubs":
                return "DVB SUBS";
            default:
                return "UNKNOWN";
        }
    }
}
