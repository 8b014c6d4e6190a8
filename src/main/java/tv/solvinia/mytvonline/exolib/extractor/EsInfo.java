package tv.solvinia.mytvonline.exolib.extractor;

import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;

import java.util.List;

/**
 * One elementary stream of a PMT: its type, PID and language, the descriptor data a payload
 * reader is created from, and its subtitle pages (null when it carries none).
 */
public class EsInfo {
    public final int streamType;
    public final int esPid;
    public final String language;
    public final TsPayloadReader.EsInfo descriptorInfo;
    public List<TsPayloadReader.DvbSubtitleInfo> dvbSubtitleInfos;
    public List<TsPayloadReader.TtxSubtitleInfo> ttxSubtitleInfos;

    public EsInfo(int streamType, int esPid, String language, TsPayloadReader.EsInfo descriptorInfo) {
        this.streamType = streamType;
        this.esPid = esPid;
        this.language = language;
        this.descriptorInfo = descriptorInfo;
    }

    public void setSubtitle(List<TsPayloadReader.DvbSubtitleInfo> dvbSubtitleInfos) {
        this.dvbSubtitleInfos = dvbSubtitleInfos;
    }

    public void setTeleText(List<TsPayloadReader.TtxSubtitleInfo> ttxSubtitleInfos) {
        this.ttxSubtitleInfos = ttxSubtitleInfos;
    }
}
