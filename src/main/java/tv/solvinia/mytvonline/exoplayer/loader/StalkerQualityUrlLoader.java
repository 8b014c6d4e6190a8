/*
 * Resolves a URL for an episode in two stages. load registers notifyListener and asks MOLTvManager
 * for the episode's quality list. A VodChannel reply with this instance's session starts
 * VodManager.parseVod, whose success callback picks the item for the requested quality and passes
 * it to loadQuality. getVodUrl then returns a command, and a later VodRealUrl reply supplies the
 * path that handleQualityUrl joins into the final URL. Failure at any stage ends in
 * notifyLoadFailed.
 */
package tv.solvinia.mytvonline.exoplayer.loader;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Optional;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.SVodQualityData;

public class StalkerQualityUrlLoader extends BaseUrlLoader<SVodEpisodeData> {
	/**
	 * Set while a parse is pending and cleared in both parse callbacks.
	 */
	VodManager.VodDataParseTask parseTask = null;
	/**
	 * Set by loadQuality and used as the prefix for a relative path in handleQualityUrl.
	 */
	String requestCommend = null;
    public StalkerQualityUrlLoader(PlaybackMaterial playbackMaterial, BaseUrlLoader.OnUrlLoadListener onUrlLoadListener) {
        super(playbackMaterial, onUrlLoadListener);
        Log.d("StalkerQualityUrlLoader", "Stalker Quality Url Loader Ready");
    }

    @Override
    public boolean load(SVodEpisodeData episode) {
        if (episode == null) {
            Clog.r("StalkerQualityUrlLoader", "episode load failed cause by episode must not be null");
            return false;
        }

        if (episode.getSeriesNumber() < 1) {
            Clog.r("StalkerQualityUrlLoader", "episode load failed cause by wrong series number: " + episode.getSeriesNumber());
            return false;
        }
        requestEpisode = episode;

        int session = getSessionId();
        int dbId = ConnectionsManager.getInstance().getDbId();
        String seasonId = episode.getSeasonId();
        String episodeId = episode.getId();
        int groupId = 0;
        // The group id is used only when it consists solely of digits: "12" gives 12, while "a1"
        // or an empty id gives 0.
        if(!TextUtils.isEmpty(playbackMaterial.group.getId()) && TextUtils.isDigitsOnly(playbackMaterial.group.getId())) {
            groupId = Integer.parseInt(playbackMaterial.group.getId());
        }

        // Registered before the request so the VodChannel reply reaches the listener.
        MOLTvManager.getInstance().addNotifyListener(notifyListener);
        MOLTvManager.getInstance().appOttGetVodMultiDepthList(dbId, session, playbackMaterial.vod.getId(), 1, seasonId, episodeId, groupId, "*", playbackMaterial.isSeries);
        return true;
    }

    /**
     * Second stage, run from the parse callback; it reads requestEpisode, so load must have run
     * first.
     */
    boolean loadQuality(SVodQualityData item) {
        int dbId = ConnectionsManager.getInstance().getDbId();
        if (item == null) {
            Clog.r("StalkerQualityUrlLoader", "episode load failed cause by episode must not be null");
            return false;
        }

        if (TextUtils.isEmpty(item.getCmd())) {
            Clog.r("StalkerQualityUrlLoader", "episode load failed cause by cmd must not be empty");
            return false;

        } else if (dbId < 0) {
            Clog.r("StalkerQualityUrlLoader", "episode load failed. cause by invalid dbId = " + dbId);
            return false;
        }

        int session = getSessionId();
        requestCommend = VodManager.get().getVodUrl(dbId, session, item, item, requestEpisode.getSeriesNumber(), playbackMaterial.isSeries, notifyListener);
        // An empty command counts as failure; onLoadSuccess then reports it to the listener.
        return !TextUtils.isEmpty(requestCommend);
    }

    /**
     * The session is derived from this instance, so replies can be told apart between
     * instances.
     */
    int getSessionId() {
        return hashCode();
    }

    OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int type, Bundle bundle) {
            if (TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodChannel == type) {
				handleQualityData(bundle);
			} else if (TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodRealUrl == type) {
                handleQualityUrl(bundle);

            } else if(type == TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodRealUrl || type == TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodChannelList) {
				// Failure types carry no session check.
				MOLTvManager.getInstance().removeNotifyListener(notifyListener);
				// The listener is removed before the failure is posted, so later replies do not
				// reach this loader.
				notifyLoadFailed();

			}
        }

		private void handleQualityData(Bundle bundle) {
			int session = bundle.getInt("session");
			String cmd = bundle.getString("path");
			String orgEpisodeId = bundle.getString("group_id");

			// A reply for another session is ignored and the listener stays registered.
			if (session != getSessionId()) {
				return;
			}

			parseTask = VodManager.get().parseVod(4, orgEpisodeId, 1, cmd, playbackMaterial.isSeries, qualityLoadListener);
			// The listener is removed once parsing starts; it receives the VodRealUrl reply only
			// after loadQuality hands it to getVodUrl.
			MOLTvManager.getInstance().removeNotifyListener(notifyListener);
		}

		private void handleQualityUrl(Bundle bundle) {
			int session = bundle.getInt("session");
			String vodPath = bundle.getString("vod_path");
			if (session != getSessionId()) {
				Clog.e("StalkerQualityUrlLoader", "this callback maybe other request");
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
		}
    };

	private VodManager.VodItemLoadListener qualityLoadListener = new VodManager.VodItemLoadListener() {
		@Override
		public void onLoadSuccess(String path, int vodType, String cmd, VodManager.VodPageInfo pageInfo) {
			parseTask = null;
			if (pageInfo == null) {
				Clog.r("StalkerQualityUrlLoader", "quality page load failed. page must not be null");
				notifyLoadFailed();
				return;
			}

			if (pageInfo.getVodList() == null) {
				Clog.r("StalkerQualityUrlLoader", "quality page load failed. vod list in page must not be null");
				notifyLoadFailed();
				return;
			}

			// These checks guarantee a non-empty list, which findQualityItemByLevel relies on when
			// it calls get.
			if (pageInfo.getVodList().size() == 0) {
				Clog.r("StalkerQualityUrlLoader", "quality page load failed. vod list in page size must not be 0");
				notifyLoadFailed();
				return;
			}

			// Only the first element's type is checked before the list is treated as quality
			// items; when it does not match, the case is only logged.
			if (pageInfo.getVodList().get(0) instanceof SVodQualityData) {
				List<SVodQualityData> qualityList = pageInfo.getVodList();
				// loadQuality returns false for an item with an empty command or when dbId is
				// negative, and that result becomes a failure callback.
				boolean success = loadQuality(findQualityItemByLevel(qualityList, playbackMaterial.getQuality()));
				if (!success) {
					Clog.r("StalkerQualityUrlLoader", "quality load failed");
					notifyLoadFailed();
				}
			} else {
				Clog.e("StalkerQualityUrlLoader", "quality load failed cause by vod page not stk quality");
			}
		}

		@Override
		public void onLoadFail(String path, int vodType, String cmd) {
			parseTask = null;
			notifyLoadFailed();
		}
	};

	/**
	 * Example: with qualities 1, 3 and 2, a request for 2 returns that item, while a request for 5
	 * finds no exact match and returns the item with 3.
	 */
	private SVodQualityData findQualityItemByLevel(List<SVodQualityData> qualityList, int quality) {
        for(SVodQualityData item: qualityList) {
            if(item.getQuality() == quality) {
                return item;
            }
        }

        // no exact match: fall back to the highest available quality
        Optional<SVodQualityData> findItem = qualityList.stream().max((o1, o2) -> {
            return Integer.compare(o1.getQuality(), o2.getQuality());
        });

        return findItem.get();
	}
}
