/*
 * Resolves the playback URL for a series episode. load calls VodManager.getVodUrl, which returns a
 * command string at once and is handed notifyListener to receive the final path later through
 * MOLTvManager notifications. On a VodRealUrl reply with this instance's session, the listener
 * combines command and path into the URL, reports it and removes itself. An error reply reports
 * failure.
 */
package tv.solvinia.mytvonline.exoplayer.loader;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;

public class StalkerEpisodeUrlLoader extends BaseUrlLoader<SVodEpisodeData> {
    /**
     * Command from the last load, used as a prefix for a relative path or as the whole URL when
     * the path is empty.
     */
    String requestCommend;
    private OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int type, Bundle bundle) {
            if (TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodRealUrl == type) {
                int session = bundle.getInt("session");
                String vodPath = bundle.getString("vod_path");
                // The session must equal this instance's hash code; a mismatch leaves the listener
                // in place for its own reply.
                if (session != StalkerEpisodeUrlLoader.this.getSessionId()) {
                    Clog.e(
                            "StalkerEpisodeUrlLoader", "this callback maybe other request");
                    return;
                }

                StringBuilder sb = new StringBuilder();
                if(TextUtils.isEmpty(vodPath)) {
                    sb.append(requestCommend);
                } else if (!vodPath.contains("://")) {
                    sb.append(requestCommend);
                    sb.append(vodPath);
                } else {
                    sb.append(vodPath);
                }

                notifyLoadFinished(requestEpisode, sb.toString());
                MOLTvManager.getInstance().removeNotifyListener(notifyListener);

			} else if (TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodRealUrl == type) {
				// Error replies are not checked for session, so any VodRealUrl error received
				// while registered fails this load.
				notifyLoadFailed();
				MOLTvManager.getInstance().removeNotifyListener(notifyListener);
            }
        }
    };

    public StalkerEpisodeUrlLoader(PlaybackMaterial playbackMaterial, BaseUrlLoader.OnUrlLoadListener onUrlLoadListener) {
        super(playbackMaterial, onUrlLoadListener);
        Log.d("StalkerEpisodeUrlLoader", "Stalker Episode Url Loader Ready");
    }

    @Override
    public boolean load(SVodEpisodeData episode) {
        if (episode == null) {
            Clog.r("StalkerEpisodeUrlLoader", "episode load failed cause by episode must not be null");
            return false;
        }

        // Series numbers start at 1; zero or negative values are rejected before any request.
        if (episode.getSeriesNumber() < 1) {
            Clog.r("StalkerEpisodeUrlLoader", "episode load failed cause by wrong series number: " + episode.getSeriesNumber());
            return false;
        }

        int dbId = ConnectionsManager.getInstance().getDbId();
        int session = getSessionId();
        requestEpisode = episode;
        // The listener is handed to getVodUrl here rather than added with addNotifyListener.
        requestCommend = VodManager.get().getVodUrl(dbId, session, playbackMaterial.vod, episode, episode.getSeriesNumber(), playbackMaterial.isSeries, notifyListener);
        // An empty command means nothing usable was returned, and load reports false.
        return !TextUtils.isEmpty(requestCommend);
    }

    int getSessionId() {
        // Uses the instance's hash code, so repeated loads on one instance share the same session
        // id.
        return hashCode();
    }
}
