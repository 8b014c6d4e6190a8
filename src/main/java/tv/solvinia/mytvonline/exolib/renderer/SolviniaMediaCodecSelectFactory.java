/*
 * Builds the codec selector for the current device and holds per-server rules that can veto
 * decoders. On one device type create returns a selector subclass given the vendor preference, a
 * disable predicate and a critical-codec callback. On a second type it returns another subclass
 * without the callback, and otherwise the library default. Rules are SpecificChecker objects keyed
 * by MIME type: a default set is copied, merged with any set registered for the current server and
 * pushed to the selector. Set preferences before create, which reads them; the server name may be
 * set before or after.
 */
package tv.solvinia.mytvonline.exolib.renderer;

import android.content.Context;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.Predicate;
import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BiPredicate;

import tv.solvinia.mytvonline.exolib.Constant;
import tv.solvinia.mytvonline.exolib.util.Logger;

public class SolviniaMediaCodecSelectFactory {

    public static final Logger logger = new Logger("SolviniaExo", "CodecSelect");

    /**
     * setServerSpecificSelector passes a copy of this set, so merging server rules never changes
     * it.
     */
    public final SpecificSelector defaultSelector;
    /**
     * Per-server checker sets, searched by exact server-name match; setSpecificCodecSelector adds
     * checkers only to entries already here.
     */
    public final ArrayList<SpecificSelector> specificSelectors;

    public final boolean verbose;

    /**
     * Cache for checkCodec holding the profile and level, format and SPS of the last format seen;
     * a different Format object resets it.
     */
    public Pair<Integer, Integer> codecProfileAndLevel;
    public Format format;
    public NalUnitUtil.SpsData spsData;

    public BiPredicate<MediaCodecInfo, String> disableCodecPredicate;
    public Predicate<Integer> criticalCodecPredicate;
    /**
     * Boxed so that null can mean no vendor ordering preference.
     */
    public Boolean preferUseVendor;

    /**
     * Last server string given; checkCodec parses it as a URI to read its host, and
     * setServerSpecificSelector compares it whole against server names.
     */
    public String serverSpecificSelector;
    /**
     * Selector from the last create call that picked a subclass; while it is null,
     * setServerSpecificSelector only stores the name.
     */
    public SolviniaMediaCodecSelector selector;

    public SolviniaMediaCodecSelectFactory(boolean verbose) {
        this.verbose = verbose;
        defaultSelector = new SpecificSelector("");
        specificSelectors = new ArrayList<>();

        // Adds the H.264 check to the default set only on one device type at API level 28.
        if (Constant.isAmlogicGtvDevice() && Util.SDK_INT == 28) {
            defaultSelector.addCodec("video/avc", this::checkCodec);
        }
    }

    /**
     * Returns REASON_NOK for every decoder except the one named here. For that decoder it reads
     * the profile and level, parses the SPS from the first initialization entry once per format,
     * and returns REASON_CRASH_PLAYER when profile, level and SPS fields match a listed
     * combination. One combination applies only when the server host equals a fixed name.
     */
    public final int checkCodec(Format format, MediaCodecInfo decoder) {
        if (!"OMX.google.h264.decoder".equals(decoder.name)) {
            return SpecificChecker.REASON_NOK;
        }

        // Identity comparison: a new Format object, even with equal content, triggers a fresh
        // profile lookup and clears the cached SPS.
        if (this.format != format) {
            if (logger.isEnableD()) {
                logger.d("Apply new format - %s", format.codecs);
            }
            this.format = format;
            codecProfileAndLevel = MediaCodecUtil.getCodecProfileAndLevel(format);
            spsData = null;
        }
        // Without a known profile and level, no rule can match.
        if (codecProfileAndLevel == null) {
            return SpecificChecker.REASON_NOK;
        }

        // Each block checks one profile and level pair; for example, Main at level 3.1 with the
        // first field set shown and width 1280 returns REASON_CRASH_PLAYER, while width 1920 falls
        // through to REASON_NOK.
        if (codecProfileAndLevel.first == CodecProfileLevel.AVCProfileMain &&
                codecProfileAndLevel.second == CodecProfileLevel.AVCLevel31) {
            // A format without initialization data has no SPS to parse, so this block does not
            // veto it.
            if (format.initializationData.size() > 0) {
                if (spsData == null) {
                    byte[] nalUnitData = format.initializationData.get(0);
                    // Parsed from byte offset 3 to the end of the entry and cached, so later
                    // blocks reuse it.
                    spsData = NalUnitUtil.parseSpsNalUnit(nalUnitData, 3, nalUnitData.length);
                }
                if ((spsData.constraintsFlagsAndReservedZero2Bits == 64)
                        && (spsData.frameNumLength == 4) && (spsData.picOrderCntLsbLength == 5) && spsData.width <= 1280) {
                    return SpecificChecker.REASON_CRASH_PLAYER;
                }

                if ((spsData.constraintsFlagsAndReservedZero2Bits == 64)
                        && (spsData.frameNumLength == 4) && (spsData.picOrderCntLsbLength == 0) && spsData.width <= 1280) {
                    return SpecificChecker.REASON_CRASH_PLAYER;
                }
            }
        }

        if (codecProfileAndLevel.first == CodecProfileLevel.AVCProfileMain &&
                codecProfileAndLevel.second == CodecProfileLevel.AVCLevel4) {
            // Taken only when a server string is set; a null host never matches the host-specific
            // rule below.
            String host = this.serverSpecificSelector != null ?
                    Uri.parse(this.serverSpecificSelector).getHost() : null;

            if (format.initializationData.size() > 0) {
                if (spsData == null) {
                    byte[] nalUnitData = format.initializationData.get(0);
                    spsData = NalUnitUtil.parseSpsNalUnit(nalUnitData, 3, nalUnitData.length);
                }

                if ((spsData.constraintsFlagsAndReservedZero2Bits == 64) &&
                        (spsData.frameNumLength == 4) && (spsData.picOrderCntLsbLength == 0) && spsData.width <= 1280) {
                    return SpecificChecker.REASON_CRASH_PLAYER;
                }

                if ("iptv.example".equals(host) && (spsData.constraintsFlagsAndReservedZero2Bits == 64) &&
                        (spsData.frameNumLength == 5) && (spsData.picOrderCntLsbLength == 7) && spsData.width <= 1920) {
                    return SpecificChecker.REASON_CRASH_PLAYER;
                }
            }
        }

        if (codecProfileAndLevel.first == CodecProfileLevel.AVCProfileHigh &&
                codecProfileAndLevel.second == CodecProfileLevel.AVCLevel4) {
            if (format.initializationData.size() > 0) {
                if (spsData == null) {
                    byte[] nalUnitData = format.initializationData.get(0);
                    spsData = NalUnitUtil.parseSpsNalUnit(nalUnitData, 3, nalUnitData.length);
                }
                if ((spsData.constraintsFlagsAndReservedZero2Bits == 0) && (spsData.frameNumLength == 6) &&
                        (spsData.picOrderCntLsbLength == 8) && spsData.width <= 1920) {
                    return SpecificChecker.REASON_CRASH_PLAYER;
                }
            }
        }

        if (codecProfileAndLevel.first == CodecProfileLevel.AVCProfileHigh &&
                codecProfileAndLevel.second == CodecProfileLevel.AVCLevel41) {
            if (format.initializationData.size() > 0) {
                if (spsData == null) {
                    byte[] nalUnitData = format.initializationData.get(0);
                    spsData = NalUnitUtil.parseSpsNalUnit(nalUnitData, 3, nalUnitData.length);
                }
                if ((spsData.constraintsFlagsAndReservedZero2Bits == 0) && (spsData.frameNumLength == 4) &&
                        (spsData.picOrderCntLsbLength == 5) && spsData.width <= 1280) {
                    return SpecificChecker.REASON_CRASH_PLAYER;
                }
            }
        }

        // No combination matched, so the decoder is not vetoed.
        return SpecificChecker.REASON_NOK;
    }

    /**
     * Reads the preference, predicate and callback at this call, so later setter calls do not
     * reach a selector already built. On devices of neither type it returns the library default
     * and leaves the selector field as it was.
     */
    public MediaCodecSelector create(Context context) {
        if (Constant.isAmlogicGtvDevice()) {
            this.selector = new SolviniaAmlogicMediaCodecSelector(
                    context,
                    preferUseVendor,
                    disableCodecPredicate,
                    verbose,
                    criticalCodecPredicate
            );
        } else if (Constant.isRealtekAospDevice()) {
            this.selector = new SolviniaRealtekMediaCodecSelector(
                    context,
                    preferUseVendor,
                    disableCodecPredicate,
                    verbose
            );
        } else {
            return MediaCodecSelector.DEFAULT;
        }

        // Re-applies a server name set before create, so the new selector receives its checkers.
        if (serverSpecificSelector != null) {
            setServerSpecificSelector(serverSpecificSelector);
        }

        return this.selector;
    }

    public void setDisableCodec(BiPredicate<MediaCodecInfo, String> predicate) {
        if (logger.isEnableD()) {
            logger.d("setProperCodec");
        }

        disableCodecPredicate = predicate;
    }

    /**
     * The callback is passed only to the selector for the first device type; returns this for
     * chaining.
     */
    public SolviniaMediaCodecSelectFactory setOnCriticalCodecSelect(Predicate<Integer> predicate) {
        criticalCodecPredicate = predicate;
        return this;
    }

    public SolviniaMediaCodecSelectFactory setPreferUseVendor(boolean preferUseVendor) {
        this.preferUseVendor = preferUseVendor;
        return this;
    }

    /**
     * Stores the name and, once a selector exists, rebuilds its checkers from a copy of the
     * default set plus the checkers of any entry whose name equals the given one.
     */
    public void setServerSpecificSelector(String serverName) {
        if (logger.isEnableD()) {
            logger.d("setServerSpecificSelector : " + serverName);
        }

        this.serverSpecificSelector = serverName;
        if (this.selector == null) {
            return;
        }

        SpecificSelector specified = null;
        if (serverName != null) {
            // If names repeat, the first matching entry wins.
            for (SpecificSelector s : specificSelectors) {
                if (serverName.equals(s.serverName)) {
                    specified = s;
                    break;
                }
            }
        }
        if (logger.isEnableI()) {
            logger.i("CodecSelector is apply new");
        }

        // Copying keeps the default set unchanged across server switches.
        SpecificSelector selector = defaultSelector.cloneCopy();
        if (specified != null) {
            if (logger.isEnableI()) {
                logger.i("CodecSelector set Specific %s", specified.serverName);
            }
            selector.merge(specified);
        }

        // Call setupSpecificSelector forcefully even though specified is null.
        this.selector.setupSpecificSelector(selector.isEmpty() ? null : selector);
    }

    /**
     * Adds the checker to the entry whose name equals server, or to nothing if none matches; a
     * null server throws from equals. The checker takes effect at the next
     * setServerSpecificSelector call.
     */
    public SolviniaMediaCodecSelectFactory setSpecificCodecSelector(String server, String mimeType, SpecificChecker checker) {
        for (SpecificSelector sel : specificSelectors) {
            if (server.equals(sel.serverName)) {
                sel.addCodec(mimeType, checker);
                break;
            }
        }

        return this;
    }

    /**
     * Named group of checkers keyed by MIME type; one key can hold several checkers in insertion
     * order.
     */
    public static class SpecificSelector {
        public final String serverName;
        public final Multimap<String, SpecificChecker> codecCheckers;

        public SpecificSelector(String server) {
            serverName = server;
            codecCheckers = ArrayListMultimap.create();
        }

        public SpecificSelector addCodec(String mimeType, SpecificChecker checker) {
            codecCheckers.put(mimeType, checker);
            return this;
        }

        /**
         * New multimap with the same entries; the checker objects themselves are shared, not
         * copied.
         */
        public SpecificSelector cloneCopy() {
            SpecificSelector copy = new SpecificSelector(serverName);
            copy.codecCheckers.putAll(codecCheckers);
            return copy;
        }

        public boolean isEmpty() {
            return codecCheckers.isEmpty();
        }

        /**
         * Appends every entry of from, so its checkers follow existing ones under the same MIME
         * type and duplicates are kept.
         */
        public void merge(SpecificSelector from) {
            for (Map.Entry<String, SpecificChecker> entry : from.codecCheckers.entries()) {
                codecCheckers.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * check returns one of these codes for a format and decoder pair, with REASON_NOK meaning no
     * objection.
     */
    public interface SpecificChecker {
        int REASON_NOK = 0;
        int REASON_CRASH_PLAYER = 1;
        int REASON_PREFER_CODEC = 2;

        int check(Format format, MediaCodecInfo decoder);
    }
}
