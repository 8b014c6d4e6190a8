/*
 * Resolves a catch-up URL for an EPG entry through EpgManager. load registers the listener, sends
 * requestCatchupVod and keeps the session number it returns. A reply carrying that session
 * delivers the URL with the entry's duration appended, or a failure, and then removes the
 * listener; replies for other sessions are ignored.
 */
package tv.solvinia.mytvonline.exoplayer.loader;

import android.text.TextUtils;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;

public class EpgUrlLoader extends BaseUrlLoader<Epg> {
    EpgManager.OnEpgUpdateListener epgUpdateListener = new EpgManager.OnEpgUpdateListener() {
        @Override
        public void onCatchupVodUpdated(int dbId, int session, String url) {
            // A reply for another session leaves the listener registered, waiting for its own
            // reply.
            if (session != getSessionId()) {
                return;
            }

            notifyLoadFinished(requestEpisode, buildEpgUrl(url, requestEpisode));

            EpgManager.getInstance().removeOnEpgUpdateListener(this);
        }

        @Override
        public void onCatchupEpgError(int dbId, int session, long channelId, String stDate) {
            if (session != getSessionId()) {
                return;
            }

            notifyLoadFailed();
            EpgManager.getInstance().removeOnEpgUpdateListener(this);
        }
    };

    /**
     * Stays 0 until requestCatchupVod returns.
     */
    int session;

    public EpgUrlLoader(PlaybackMaterial playbackMaterial, BaseUrlLoader.OnUrlLoadListener onUrlLoadListener) {
        super(playbackMaterial, onUrlLoadListener);
    }

    @Override
    public boolean load(Epg requestItem) {
        if (requestItem == null) {
            Clog.r("EpgUrlLoader", "episode load failed cause by episode must not be null");
            return false;
        }

        EpgManager.getInstance().addOnEpgUpdateListener(epgUpdateListener);

        int dbId = ConnectionsManager.getInstance().getDbId();
        requestEpisode = requestItem;
        // The session number comes from EpgManager, unlike the Stalker loaders, which use their
        // own hash code.
        session = EpgManager.getInstance().requestCatchupVod(dbId, requestEpisode);
        return true;
    }

    int getSessionId() {
        return session;
    }

    private String buildEpgUrl(String currentUrl, Epg requestEpg) {
        if (TextUtils.isEmpty(currentUrl)) {
            Clog.r("EpgUrlLoader", "epg url build failed. url must not be empty");
            return currentUrl;
        }

        if (requestEpg == null) {
            Clog.r("EpgUrlLoader", "epg url build failed. epg must not be null");
            return currentUrl;
        }

        // When isIconeModel is true, a URL with no "?" is returned as is; otherwise "&xuration="
        // is appended whether or not a query exists.
        if(SysPropertyUtils.isIconeModel() && !currentUrl.contains("?")) {
            Clog.r("EpgUrlLoader", "buildEpgUrl nothing query");
            return currentUrl;
        }

        return currentUrl + "&xuration=" + requestEpg.getDuration();
    }
}
