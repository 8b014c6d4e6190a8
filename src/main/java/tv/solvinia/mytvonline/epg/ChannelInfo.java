/*
 * Copies the values of an Android Bundle into public fields, one key per field, so callers read
 * channel and tuning details as plain fields instead of doing key lookups.
 */
package tv.solvinia.mytvonline.epg;

import android.os.Bundle;

public class ChannelInfo {
    public int tuner;
    public int svcType;
    public int svcIndex;
    public long svcId;
    public int serviceNumber;
    public int pcrPid;
    public int audioPid;
    public int videoPid;
    public int tpIndex;
    /**
     * The is-prefixed flags are ints, not booleans, so code must compare them with a value rather
     * than test them directly.
     */
    public int isSkip;
    public int isCas;
    public int isLock;
    public int isHd;
    public int isAc3;
    public int videoStreamType;
    public int audioStreamType;
    public String casName;
    public String svcFullName;
    public String svcName;
    public int ac3On;
    public int ddpOn;
    public int subtOn;
    public int ttxOn;
    public int tpFreq;
    public int symbolRate;
    public int polar;
    public int chNum;
    public int originalNetworkId;
    public int tsId;
    public int satIndex;
    public String networkName;
    public String satName;
    public int chIdx;
    public int isBuyerSvc;

    /**
     * No key is checked for presence; a missing or wrong-typed key makes getInt and getLong return
     * 0 and getString return null, so a zero or null field may also mean the key was absent.
     */
    public ChannelInfo(Bundle bundle) {
        tuner = bundle.getInt("tuner");
        svcType = bundle.getInt("svc_type");
        svcIndex = bundle.getInt("svc_index");
        // svc_id is the only key read as a long; if the sender stored it with putInt, getLong
        // would return 0 instead of the value.
        svcId = bundle.getLong("svc_id");
        serviceNumber = bundle.getInt("service_number");
        pcrPid = bundle.getInt("pcr_pid");
        audioPid = bundle.getInt("audio_pid");
        videoPid = bundle.getInt("video_pid");
        tpIndex = bundle.getInt("tp_index");
        isSkip = bundle.getInt("is_skip");
        isCas = bundle.getInt("is_cas");
        isLock = bundle.getInt("is_lock");
        isHd = bundle.getInt("is_hd");
        isAc3 = bundle.getInt("is_ac3");
        videoStreamType = bundle.getInt("video_stream_type");
        audioStreamType = bundle.getInt("audio_stream_type");
        casName = bundle.getString("cas_name");
        svcFullName = bundle.getString("svc_full_name");
        svcName = bundle.getString("svc_name");
        ac3On = bundle.getInt("ac3_on");
        ddpOn = bundle.getInt("ddp_on");
        subtOn = bundle.getInt("subt_on");
        ttxOn = bundle.getInt("ttx_on");
        tpFreq = bundle.getInt("tp_freq");
        symbolRate = bundle.getInt("symbol_rate");
        polar = bundle.getInt("polar");
        chNum = bundle.getInt("ch_num");
        originalNetworkId = bundle.getInt("original_network_id");
        tsId = bundle.getInt("ts_id");
        satIndex = bundle.getInt("sat_index");
        networkName = bundle.getString("network_name");
        satName = bundle.getString("sat_name");
        chIdx = bundle.getInt("ch_idx");
        isBuyerSvc = bundle.getInt("is_buyer_svc");
    }
}
