// Stand-in for the forked ExoPlayer: chooses the decoders to try for a format (fork: the Format is passed).
package com.google.android.exoplayer2.mediacodec;

import com.google.android.exoplayer2.Format;

import java.util.List;

/**
 * Lists the decoders to try for a track, with a fixed DEFAULT that asks MediaCodecUtil for them.
 */
public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
        @Override
        public List<MediaCodecInfo> getDecoderInfos(Format format, String mimeType,
                boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            // The Format argument is ignored here; only the MIME type and the secure and tunneling
            // flags reach the query.
            return MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        }

        @Override
        public MediaCodecInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException {
            List<MediaCodecInfo> infos = MediaCodecUtil.getDecoderInfos("audio/raw", false, false);
            return infos.isEmpty() ? null : MediaCodecInfo.newPassthroughInstance(infos.get(0).name);
        }
    };

    List<MediaCodecInfo> getDecoderInfos(Format format, String mimeType, boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException;

    MediaCodecInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException;
}
