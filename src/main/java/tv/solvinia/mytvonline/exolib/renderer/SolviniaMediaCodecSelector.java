/*
 * Base for the device-specific codec selectors. Subclasses supply the ordered decoder list and
 * receive per-server checker sets, while passthrough audio is resolved here from the raw-audio
 * decoder list; verbose turns on logging of the lists queried.
 */
package tv.solvinia.mytvonline.exolib.renderer;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;

import tv.solvinia.mytvonline.exolib.util.Logger;

public abstract class SolviniaMediaCodecSelector implements MediaCodecSelector {

    public static final Logger logger = new Logger("SolviniaExo", "MediaCodecSelect");
    public final boolean verbose;

    public SolviniaMediaCodecSelector(boolean verbose) {
        this.verbose = verbose;
    }

    @Override
    public abstract List<MediaCodecInfo> getDecoderInfos(Format format, String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException;

    /**
     * Uses the name of the first raw-audio decoder, queried as non-secure and non-tunneling, for
     * the passthrough instance, and returns null when the device lists none.
     */
    @Override
    public MediaCodecInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> decoderInfos = MediaCodecUtil.getDecoderInfos(MimeTypes.AUDIO_RAW, false, false);

        if (verbose) {
            logger.i("=== passthrou ===");
            for (MediaCodecInfo decoderInfo : decoderInfos) {
                logger.i("%s", decoderInfo.toString());
            }
            logger.i("============");
        }

        return decoderInfos.isEmpty()
                ? null
                : MediaCodecInfo.newPassthroughInstance(decoderInfos.get(0).name);
    }

    /**
     * Receives the merged checker set for the current server, or null when that set is empty.
     */
    public abstract void setupSpecificSelector(SolviniaMediaCodecSelectFactory.SpecificSelector selector);
}
