// Stand-in for the forked ExoPlayer: a PES reader for each known TS stream type (fork: teletext 0x56).
package com.google.android.exoplayer2.extractor.ts;

import android.util.SparseArray;

import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Collections;

public final class DefaultTsPayloadReaderFactory implements TsPayloadReader.Factory {

    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;

    private final int flags;

    public DefaultTsPayloadReaderFactory(int flags) {
        this.flags = flags;
    }

    @Override
    public SparseArray<TsPayloadReader> createInitialPayloadReaders() {
        return new SparseArray<>();
    }

    @Override
    public TsPayloadReader createPayloadReader(int streamType, TsPayloadReader.EsInfo esInfo) {
        String language = esInfo.language;
        switch (streamType) {
            case 0x02:
                return new PesReader(new H262Reader());
            case 0x1B:
                // The access-unit detection argument is always true here, where ExoPlayer's
                // factory takes it from FLAG_DETECT_ACCESS_UNITS.
                return new PesReader(new H264Reader(new SeiReader(Collections.emptyList()),
                        (flags & FLAG_ALLOW_NON_IDR_KEYFRAMES) != 0, true));
            case 0x24:
                return new PesReader(new H265Reader(new SeiReader(Collections.emptyList())));
            case 0x03: case 0x04:
                return pesReader(MimeTypes.AUDIO_MPEG, language);
            case 0x0F: case 0x11:
                return pesReader(MimeTypes.AUDIO_AAC, language);
            case 0x81:
                return pesReader(MimeTypes.AUDIO_AC3, language);
            case 0x87:
                return pesReader(MimeTypes.AUDIO_E_AC3, language);
            case 0xAC:
                return pesReader(MimeTypes.AUDIO_AC4, language);
            case 0x82: case 0x8A:
                return pesReader(MimeTypes.AUDIO_DTS, language);
            case 0x15:
                return pesReader(MimeTypes.APPLICATION_ID3, null);
            case 0x59:
                // Only the first DVB subtitle entry's language is used, for one track, where
                // ExoPlayer's DvbSubtitleReader makes a track for each entry.
                return pesReader(MimeTypes.APPLICATION_DVBSUBS, esInfo.dvbSubtitleInfos.isEmpty()
                        ? language : esInfo.dvbSubtitleInfos.get(0).language);
            case 0x56:
                return pesReader(MimeTypes.APPLICATION_TTX, esInfo.ttxSubtitleInfos.isEmpty()
                        ? language : esInfo.ttxSubtitleInfos.get(0).language);
            default:
                return null;
        }
    }

    private static TsPayloadReader pesReader(String mimeType, String language) {
        return new PesReader(new SampleReader(mimeType, language));
    }
}
