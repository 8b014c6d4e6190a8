// Stand-in for the forked ExoPlayer: the platform's decoders for a MIME type, and AVC profile/level from codecs strings.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Pair;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.List;

public final class MediaCodecUtil {

    public static class DecoderQueryException extends Exception {

        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {}

    /** The platform decoders of the MIME type, in platform order. */
    public static synchronized List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure,
            boolean tunneling) throws DecoderQueryException {
        // Each call queries the platform again. ExoPlayer's version caches the list per MIME type
        // and secure and tunneling flags, and applies its per-device workarounds.
        List<MediaCodecInfo> infos = new ArrayList<>();
        try {
            for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    if ((secure && !capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback))
                            || (tunneling && !capabilities.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback))) {
                        continue;
                    }
                    String name = info.getName();
                    boolean vendor = Build.VERSION.SDK_INT >= 29 ? info.isVendor()
                            : !name.startsWith("OMX.google.") && !name.startsWith("c2.android.");
                    infos.add(MediaCodecInfo.newInstance(name, mimeType, type, capabilities, vendor));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return infos;
    }

    /** Profile and level of an "avc1.PPCCLL"/"avc3.PPCCLL" codecs string, or null. */
    public static Pair<Integer, Integer> getCodecProfileAndLevel(Format format) {
        String codecs = format.codecs;
        // Only AVC strings are parsed in this stub. ExoPlayer's version also reads HEVC, VP9, AV1
        // and Dolby Vision codecs strings.
        if (codecs == null || !(codecs.startsWith("avc1.") || codecs.startsWith("avc3."))) {
            return null;
        }
        String[] parts = codecs.split("\\.");
        int profileIdc;
        int levelIdc;
        try {
            if (parts.length == 2 && parts[1].length() == 6) {
                profileIdc = Integer.parseInt(parts[1].substring(0, 2), 16);
                levelIdc = Integer.parseInt(parts[1].substring(4), 16);
            } else if (parts.length >= 3) {
                profileIdc = Integer.parseInt(parts[1]);
                levelIdc = Integer.parseInt(parts[2]);
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        int profile;
        switch (profileIdc) {
            case 66: profile = CodecProfileLevel.AVCProfileBaseline; break;
            case 77: profile = CodecProfileLevel.AVCProfileMain; break;
            case 88: profile = CodecProfileLevel.AVCProfileExtended; break;
            case 100: profile = CodecProfileLevel.AVCProfileHigh; break;
            case 110: profile = CodecProfileLevel.AVCProfileHigh10; break;
            case 122: profile = CodecProfileLevel.AVCProfileHigh422; break;
            case 244: profile = CodecProfileLevel.AVCProfileHigh444; break;
            default: return null;
        }
        int[] levelIdcs = {10, 9, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};
        for (int i = 0; i < levelIdcs.length; i++) {
            // The platform's AVC level constants are the successive powers of two, 1 (level 1) first.
            if (levelIdcs[i] == levelIdc) {
                return new Pair<>(profile, 1 << i);
            }
        }
        return null;
    }
}
