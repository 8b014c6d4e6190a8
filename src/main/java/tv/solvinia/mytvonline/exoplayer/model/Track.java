/*
 * Describes one selectable media track. A Track is made either through Builder.build, which needs
 * a known track type and a usage, or through the deprecated Builder.create, which records
 * ExoPlayer renderer, group and format indices instead. Besides tracks from real formats, the
 * usage values 1923, 1924 and 1926 mark synthetic entries. The static factories produce these with
 * names from string resources, and isCustomTrack groups them. Builder.clone starts a new builder
 * from an existing track's non-deprecated fields.
 */
package tv.solvinia.mytvonline.exoplayer.model;

import android.content.res.Resources;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleTrackNameProvider;
import tv.solvinia.mytvonline.real.R;

public class Track {

    @Deprecated
    private int rendererType = C.TRACK_TYPE_UNKNOWN;

    /**
     * Shared by both construction paths; it is C.INDEX_UNSET when never set.
     */
    private int rendererIndex = C.INDEX_UNSET;
    @Deprecated
    private int groupIndex = C.INDEX_UNSET;
    @Deprecated
    private int formatIndex = C.INDEX_UNSET;
    @Deprecated
    private Format format = null;

    /**
     * Stays C.TRACK_TYPE_UNKNOWN for tracks from the deprecated path, since that constructor does
     * not set it. build rejects this value.
     */
    private int trackType = C.TRACK_TYPE_UNKNOWN;
    /**
     * -1 means unset, and both build and create reject it.
     */
    private int usage = -1;
    private String name = "";

    /**
     * These three fields default to empty strings, and the deprecated constructor leaves them at
     * "".
     */
    private String formatId = "";
    private String iso639 = "";
    private String mimeType = "";

    /**
     * Used only by Builder.create; trackType, formatId, iso639 and mimeType keep their defaults.
     */
    @Deprecated
    private Track(
            int usage,
            int rendererType,
            int rendererIndex,
            int groupIndex,
            int formatIndex,
            Format format,
            String name) {
        this.usage = usage;
        this.rendererType = rendererType;
        this.rendererIndex = rendererIndex;
        this.groupIndex = groupIndex;
        this.formatIndex = formatIndex;
        this.format = format;
        this.name = name;
    }

    /**
     * Used only by Builder.build; the deprecated fields keep their unset defaults and format stays
     * null.
     */
    private Track(
            int rendererIndex,
            int trackType,
            int usage,
            String formatId,
            String mimeType,
            String iso639,
            String name) {
        this.rendererIndex = rendererIndex;
        this.trackType = trackType;
        this.usage = usage;
        this.formatId = formatId;
        this.mimeType = mimeType;
        this.iso639 = iso639;
        this.name = name;
    }

    public int getUsage() {
        return usage;
    }

    @Deprecated
    public int getRendererType() {
        return rendererType;
    }

    public int getRendererIndex() {
        return rendererIndex;
    }

    @Deprecated
    public int getGroupIndex() {
        return groupIndex;
    }

    @Deprecated
    public int getFormatIndex() {
        return formatIndex;
    }

    public int getTrackType() {
        return trackType;
    }

    public String getFormatId() {
        return formatId;
    }

    public String getIso639() {
        return iso639;
    }

    public String getName() {
        return name;
    }

    // 1923: none track, 1924: off track
    public boolean isTrackOff() {
        return (usage == 1923 || usage == 1924);
    }

    /**
     * Decided from mimeType alone by FlexibleTrackNameProvider. Synthetic tracks pass their empty
     * mimeType as it is.
     */
    public boolean isClosedCaption() {
        return FlexibleTrackNameProvider.isClosedCaption(mimeType);
    }

    /**
     * 1926 is the usage assigned by createOnlineSubtitleTrack.
     */
    public boolean isOnlineSubtitle() {
        return usage == 1926;
    }

    /**
     * True for the usages 1923, 1924 and 1926, false for any other usage.
     */
    public boolean isCustomTrack() {
        return isTrackOff() || isOnlineSubtitle();
    }

    /**
     * trackType must not be C.TRACK_TYPE_UNKNOWN, or build throws IllegalArgumentException. The
     * name comes from the R.string.none resource.
     */
    public static Track createNoneTrack(int trackType, Resources resources) {
        return new Builder()
                .setUsage(1923)
                .setTrackType(trackType)
                .setName(resources.getString(R.string.none))
                .build();
    }

    /**
     * Same as createNoneTrack, but with usage 1924 and the R.string.off name.
     */
    public static Track createOffTrack(int trackType, Resources resources) {
        return new Builder()
                .setUsage(1924)
                .setTrackType(trackType)
                .setName(resources.getString(R.string.off))
                .build();
    }

    /**
     * Same pattern, with usage 1926 and the R.string.online_subtitle name.
     */
    public static Track createOnlineSubtitleTrack(int trackType, Resources resources) {
        return new Builder()
                .setUsage(1926)
                .setTrackType(trackType)
                .setName(resources.getString(R.string.online_subtitle))
                .build();
    }

    @Override
    public String toString() {
        // The track type is printed as text through PlaybackController, and the renderer index is
        // left out.
        return "Track{" +
                "trackType=" + PlaybackController.parseTrackTypeToString(trackType) +
                ", usage=" + usage +
                ", name='" + name + '\'' +
                ", formatId='" + formatId + '\'' +
                ", iso639='" + iso639 + '\'' +
                ", mimeType='" + mimeType + '\'' +
                '}';
    }

    public static class Builder {
        @Deprecated
        private int rendererType = C.TRACK_TYPE_UNKNOWN;
        @Deprecated
        private int groupIndex = C.INDEX_UNSET;
        @Deprecated
        private int formatIndex = -1;
        @Deprecated
        private Format format = null;

        private int rendererIndex = C.INDEX_UNSET;
        private int trackType = C.TRACK_TYPE_UNKNOWN;
        private int usage = -1;
        private String formatId = "";
        private String mimeType = "";
        private String iso639 = "";
        private String name = "";

        @Deprecated
        public Builder setRendererType(int rendererType) {
            this.rendererType = rendererType;
            return this;
        }

        public Builder setRendererIndex(int rendererIndex) {
            this.rendererIndex = rendererIndex;
            return this;
        }

        @Deprecated
        public Builder setGroupIndex(int groupIndex) {
            this.groupIndex = groupIndex;
            return this;
        }

        @Deprecated
        public Builder setFormatIndex(int formatIndex) {
            this.formatIndex = formatIndex;
            return this;
        }

        @Deprecated
        public Builder setFormat(Format format) {
            this.format = format;
            return this;
        }

        public Builder setTrackType(int trackType) {
            this.trackType = trackType;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setFormatId(String formatId) {
            this.formatId = formatId;
            return this;
        }

        public Builder setIso639(String iso639) {
            this.iso639 = iso639;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Copies only the fields used by build. The deprecated renderer type, group index, format
         * index and format are not copied, so clone followed by create loses them.
         */
        public Builder clone(Track track) {
            setRendererIndex(track.rendererIndex);
            setTrackType(track.trackType);
            setUsage(track.usage);
            setFormatId(track.formatId);
            setIso639(track.iso639);
            setMimeType(track.mimeType);
            setName(track.name);
            return this;
        }

        /**
         * Checks only usage, so trackType may stay unknown on this path.
         */
        @Deprecated
        public Track create() {
            if (usage == -1) {
                throw new IllegalArgumentException("id must not be unknown");
            }
            return new Track(usage, rendererType, rendererIndex, groupIndex, formatIndex, format, name);
        }

        /**
         * Both checks run before construction, e.g. a builder given only setUsage(1923) fails on
         * the track type.
         */
        public Track build() {
            if (trackType == C.TRACK_TYPE_UNKNOWN) {
                throw new IllegalArgumentException("trackType must not be unknown");
            }
            if (usage == -1) {
                throw new IllegalArgumentException("id must not be unknown");
            }
            return new Track(rendererIndex, trackType, usage, formatId, mimeType, iso639, name);
        }
    }
}
