/*
 * Resolves the playable address of one Xtream series episode in two steps. First, load checks the
 * episode, calls VodManager.getVodUrl with notifyListener and keeps the returned string. Later,
 * the listener turns the reply into a final address for notifyLoadFinished, or reports
 * notifyLoadFailed. The loader's hashCode serves as the session id on both sides, so replies
 * carrying another session are dropped. requestCommend and the inherited requestEpisode are shared
 * between the two steps, and each new load call overwrites them.
 */
package tv.solvinia.mytvonline.exoplayer.loader;

import android.os.Bundle;
import android.text.TextUtils;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.XVodEpisodeData;

public class XtreamEpisodeUrlLoader extends BaseUrlLoader<XVodEpisodeData> {
    /**
     * String returned by getVodUrl. A non-empty value means the request started, and the same
     * string is reused as the fallback address or as the prefix for a relative vod_path.
     */
    String requestCommend;

    public XtreamEpisodeUrlLoader(PlaybackMaterial playbackMaterial, OnUrlLoadListener listener) {
        super(playbackMaterial, listener);
    }

    @Override
    public boolean load(XVodEpisodeData episodeData) {
        if (episodeData == null) {
            Clog.r("XtreamEpisodeUrlLoader", "episode load failed cause by episode must not be null");
            return false;
        }

        // Episode numbers start at 1, so zero or negative values are rejected before any request
        // is made.
        if (episodeData.getEpisodeNum() < 1) {
            Clog.r("XtreamEpisodeUrlLoader", "episode load failed cause by wrong series number: " + episodeData.getEpisodeNum());
            return false;
        }

        int dbId = ConnectionsManager.getInstance().getDbId();
        int sessionId = getSessionId();
        this.requestEpisode = episodeData;
        requestCommend = VodManager.get().getVodUrl(dbId, sessionId, episodeData, episodeData, episodeData.getEpisodeNum(), playbackMaterial.isSeries, notifyListener);
        return !TextUtils.isEmpty(requestCommend);
    }

    OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msgId, Bundle bundle) {
            // 4618: vod url response, 4104: playback error
            if (TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodRealUrl == msgId) {
                int session = bundle.getInt("session");
                String stringExtra = bundle.getString("vod_path");
                // Must match the value load passed to getVodUrl; both sides get it from
                // getSessionId.
                if (session != getSessionId()) {
                    Clog.e("XtreamEpisodeUrlLoader", "this callback maybe other request");
                    return;
                }

                // There are three cases. No vod_path gives requestCommend alone. A path without
                // "://" is treated as relative and appended, e.g. requestCommend "P/" plus
                // "12.mkv" gives "P/12.mkv". A path with a scheme is used as it is.
                StringBuilder sb = new StringBuilder();
                if (TextUtils.isEmpty(stringExtra)) {
                    sb.append(requestCommend);
                } else if (!stringExtra.contains("://")) {
                    sb.append(requestCommend);
                    sb.append(stringExtra);
                } else {
                    sb.append(stringExtra);
                }

                notifyLoadFinished(requestEpisode, sb.toString());
                // The listener is removed after a result and after an error alike.
                MOLTvManager.getInstance().removeNotifyListener(notifyListener);
            } else if (TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodRealUrl == msgId) {
                notifyLoadFailed();
                MOLTvManager.getInstance().removeNotifyListener(notifyListener);
            }
        }
    };

    /**
     * Same value for every load on this instance, since it is the loader's own hashCode().
     */
    int getSessionId() {
        return hashCode();
    }
}
