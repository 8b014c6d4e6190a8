// Stand-in for the forked ExoPlayer: the description of a media track.
package com.google.android.exoplayer2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Carries only part of ExoPlayer's Format: fields such as metadata, drmInitData and
 * rotationDegrees are absent here, so equals and hashCode compare only the fields shown.
 */
public final class Format {

    public static final int NO_VALUE = -1;

    public final String id;
    public final String label;
    public final int selectionFlags;
    public final int roleFlags;
    public final int bitrate;
    public final String codecs;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final List<byte[]> initializationData;
    public final int width;
    public final int height;
    public final float frameRate;
    public final float pixelWidthHeightRatio;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    private Format(String id, String label, int selectionFlags, int roleFlags, int bitrate,
            String codecs, String containerMimeType, String sampleMimeType,
            List<byte[]> initializationData, int width, int height, float frameRate,
            int channelCount, int sampleRate, String language) {
        this.id = id;
        this.label = label;
        this.selectionFlags = selectionFlags;
        this.roleFlags = roleFlags;
        this.bitrate = bitrate;
        this.codecs = codecs;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.initializationData =
                initializationData == null ? Collections.emptyList() : initializationData;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.pixelWidthHeightRatio = 1f;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }

    public static Format createTextSampleFormat(
            String id, String sampleMimeType, int selectionFlags, String language) {
        return new Format(id, null, selectionFlags, 0, NO_VALUE, null, null, sampleMimeType, null,
                NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, language);
    }

    /** A sample format of any track type whose codec data is not parsed. */
    public static Format createSampleFormat(String id, String sampleMimeType, String language) {
        return createTextSampleFormat(id, sampleMimeType, 0, language);
    }

    /** A variant of an adaptive stream (HLS master playlist entry). */
    public static Format createContainerFormat(String id, String label, String containerMimeType,
            String codecs, int bitrate, int width, int height, float frameRate) {
        return new Format(id, label, 0, 0, bitrate, codecs, containerMimeType, null, null, width,
                height, frameRate, NO_VALUE, NO_VALUE, null);
    }

    public static String toLogString(Format format) {
        if (format == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("id=").append(format.id)
                .append(", mimeType=").append(format.sampleMimeType);
        if (format.bitrate != NO_VALUE) builder.append(", bitrate=").append(format.bitrate);
        if (format.codecs != null) builder.append(", codecs=").append(format.codecs);
        if (format.width != NO_VALUE && format.height != NO_VALUE) {
            builder.append(", res=").append(format.width).append('x').append(format.height);
        }
        if (format.frameRate != NO_VALUE) builder.append(", fps=").append(format.frameRate);
        if (format.channelCount != NO_VALUE) builder.append(", channels=").append(format.channelCount);
        if (format.sampleRate != NO_VALUE) builder.append(", sample_rate=").append(format.sampleRate);
        if (format.language != null) builder.append(", language=").append(format.language);
        if (format.label != null) builder.append(", label=").append(format.label);
        return builder.toString();
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + containerMimeType + ", " + sampleMimeType
                + ", " + codecs + ", " + bitrate + ", " + language + ", [" + width + ", " + height
                + ", " + frameRate + "], [" + channelCount + ", " + sampleRate + "])";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Format)) {
            return false;
        }
        Format o = (Format) obj;
        boolean sameData = initializationData.size() == o.initializationData.size();
        for (int i = 0; sameData && i < initializationData.size(); i++) {
            sameData = Arrays.equals(initializationData.get(i), o.initializationData.get(i));
        }
        return sameData && Objects.equals(id, o.id) && Objects.equals(label, o.label)
                && selectionFlags == o.selectionFlags && roleFlags == o.roleFlags
                && bitrate == o.bitrate && Objects.equals(codecs, o.codecs)
                && Objects.equals(containerMimeType, o.containerMimeType)
                && Objects.equals(sampleMimeType, o.sampleMimeType) && width == o.width
                && height == o.height && frameRate == o.frameRate
                && channelCount == o.channelCount && sampleRate == o.sampleRate
                && Objects.equals(language, o.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, label, codecs, containerMimeType, sampleMimeType, width, height,
                channelCount, sampleRate, language, bitrate);
    }
}
