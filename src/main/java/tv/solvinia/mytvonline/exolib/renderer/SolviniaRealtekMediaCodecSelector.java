/*
 * Filters and orders the device decoder list for a MIME type, using an optional disable predicate
 * and an optional vendor-first or vendor-last preference. Secure queries and empty lists are
 * returned unchanged, and per-server checker sets are accepted but ignored.
 */
package tv.solvinia.mytvonline.exolib.renderer;

import android.content.Context;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiPredicate;

public class SolviniaRealtekMediaCodecSelector extends SolviniaMediaCodecSelector {

    /**
     * Null means no decoder is removed.
     */
    public final BiPredicate<MediaCodecInfo, String> disableCodecPredicate;
    /**
     * Null means no reordering; true puts vendor decoders first and false puts them last.
     */
    public final Boolean vendorFirst;

    public SolviniaRealtekMediaCodecSelector(Context context, Boolean preferUseVendor,
                                             BiPredicate<MediaCodecInfo, String> predicate, boolean verbose) {
        super(verbose);

        this.disableCodecPredicate = predicate;
        this.vendorFirst = preferUseVendor;
    }

    /**
     * Negative when only o1 is a vendor decoder, which puts vendor decoders first; equal flags
     * compare as zero.
     */
    private int compareVendorFirst(MediaCodecInfo o1, MediaCodecInfo o2) {
        int o1v = o1.vendor ? 1 : 0;
        int o2v = o2.vendor ? 1 : 0;

        return o2v - o1v;
    }

    /**
     * Mirror of compareVendorFirst, which puts non-vendor decoders first.
     */
    private int compareVendorLast(MediaCodecInfo o1, MediaCodecInfo o2) {
        int o1v = o1.vendor ? 1 : 0;
        int o2v = o2.vendor ? 1 : 0;

        return o1v - o2v;
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(Format format, String mimeType, boolean secure, boolean tunneling) throws MediaCodecUtil.DecoderQueryException {
        if (verbose) {
            logger.i("mime: %s, secure: %s, tunneling: %s", mimeType, secure, tunneling);
        }

        List<MediaCodecInfo> mediaCodecInfos = MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling);
        // Secure decoder lists are returned before any filtering or reordering.
        if (mediaCodecInfos.size() == 0 || secure) {
            return mediaCodecInfos;
        }

        if (verbose) {
            logger.i("=== before ===");
            for (MediaCodecInfo info : mediaCodecInfos) {
                logger.i("%s", info.toString());
            }
            logger.i("============");
        }

        if (disableCodecPredicate != null) {
            boolean disabled = false;
            // Removal works on a copy, which replaces the list only if at least one decoder was
            // removed.
            LinkedList<MediaCodecInfo> newList = new LinkedList<>(mediaCodecInfos);
            Iterator<MediaCodecInfo> it = newList.iterator();
            while(it.hasNext()) {
                MediaCodecInfo next = it.next();
                if (disableCodecPredicate.test(next, mimeType)) {
                    it.remove();
                    disabled = true;
                }
            }
            if (disabled) {
                mediaCodecInfos = newList;
            }
        } else if (vendorFirst == null) {
            // Use base codec
            if (verbose) {
                logger.i("Bypass");
            }
            return mediaCodecInfos;
        }

        // Apply sort
        mediaCodecInfos = new LinkedList<>(mediaCodecInfos);
        // With a predicate but no preference, the copy keeps the library's order; if the predicate
        // removed every decoder, an empty list is returned.
        if (vendorFirst != null) {
            if (vendorFirst) {
                Collections.sort(mediaCodecInfos, this::compareVendorFirst);
            } else {
                Collections.sort(mediaCodecInfos, this::compareVendorLast);
            }
        }

        if (verbose) {
            logger.i("=== after ===");
            for (MediaCodecInfo info : mediaCodecInfos) {
                logger.i("%s", info.toString());
            }
            logger.i("============");
        }

        return mediaCodecInfos;
    }

    @Override
    public void setupSpecificSelector(SolviniaMediaCodecSelectFactory.SpecificSelector selector) {
        // do nothing.
    }
}
