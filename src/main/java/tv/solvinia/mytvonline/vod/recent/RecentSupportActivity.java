/*
 * Base activity that hands a content source to its subclasses through onSourceLoaded. If the
 * launch intent carries a recent pending item with a contents type other than -1, a recent policy
 * picked by connection kind is started. That policy then reports through onRecentListener, which
 * either builds a new intent with the group, group type, item and series flag or calls
 * onSourceLoadFailed. Any other launch intent, and every intent delivered through onNewIntent,
 * goes straight to onSourceLoaded. The policy is released in onDestroy.
 */
package tv.solvinia.mytvonline.vod.recent;

import android.content.Intent;
import android.os.Bundle;

import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.model.RecentVodPendingItem;
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.recent.policy.BaseRecentPolicy;
import tv.solvinia.mytvonline.vod.recent.policy.StalkerRecentPolicy;
import tv.solvinia.mytvonline.vod.recent.policy.XtreamRecentPolicy;

public abstract class RecentSupportActivity extends BaseActivity {

	protected abstract void onSourceLoaded(Intent intent);

	protected abstract void onSourceLoadFailed();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A launch with no extras, or one whose pending item has contents type -1, takes the
		// direct path below.
		if (isStartedFromRecent(intent)) {
			// A Stalker connection gets StalkerRecentPolicy; any other connection gets
			// XtreamRecentPolicy.
			if (ConnectionsManager.getInstance().isStalker()) {
				recentPolicy = new StalkerRecentPolicy(onRecentListener);
			} else {
				recentPolicy = new XtreamRecentPolicy(onRecentListener);
			}
			recentPolicy.start(intent);
		} else {
			onSourceLoaded(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// New intents bypass the recent check, even if they carry a pending item.
		onSourceLoaded(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A policy exists only after a launch from the recent list; clearing the field means a
		// later destroy call cannot release it twice.
		if (null != recentPolicy) {
			recentPolicy.release();
			recentPolicy = null;
		}
	}

	private boolean isStartedFromRecent(Intent intent) {
		boolean result = false;
		// A null intent or an intent with no extras counts as a normal launch.
		Bundle params = (null != intent) ? intent.getExtras() : null;
		if (null != params) {
			RecentVodPendingItem recentVodPendingItem = params.getParcelable("solvinia.intent.extra.EXTRA_RECENT_VOD_PENDING_ITEM");
			if (null != recentVodPendingItem && -1 != recentVodPendingItem.getContentsType()) {
				result = true;
			}
		}
		return result;
	}

	private final BaseRecentPolicy.OnRecentListener onRecentListener = new BaseRecentPolicy.OnRecentListener() {

		@Override
		public void onLoaded(RecentVodPendingItem pendingItem, VodListFullData listFullData, VodItemBase vodItemBase, boolean isTVSeries) {
			Clog.r(TAG, "** onLoaded requestedItem: "+pendingItem+" / requestedSource: "+listFullData+" / foundedItem: "+vodItemBase+" / isTvSeries: "+isTVSeries+" **");

			// The category id of the loaded source selects the group from the series groups or the
			// VOD groups, depending on isTVSeries.
			String groupId = listFullData.getCategoryId();
			VodGroup vodGroup = isTVSeries ? VodManager.get().getTvSeriesGroupItem(groupId) : VodManager.get().getVodGroupItem(groupId);
			Intent intent = new Intent();
			intent.putExtra("param_group", vodGroup);
			intent.putExtra("param_vod_list_group_type", getVodGroupTypeForRecent(pendingItem, vodGroup));
			intent.putExtra("param_vod", vodItemBase);
			intent.putExtra("param_is_tvseries", isTVSeries);
			onSourceLoaded(intent);
		}

		@Override
		public void onLoadFailed(RecentVodPendingItem pendingItem) {
			Clog.r(TAG, "** onLoadFailed requestedItem: "+pendingItem+" **");
			onSourceLoadFailed();
		}

		private int getVodGroupTypeForRecent(RecentVodPendingItem pendingItem, VodGroup vodGroup) {
			return getVodGroupTypeForRecent(pendingItem.getContentsType(), vodGroup);
		}

		// For example, VOD_FAV or TV_SERIES_FAV gives 2 and VOD_HISTORY or TV_SERIES_HISTORY gives
		// 3; any other type asks VodManager for the group's list type.
		private int getVodGroupTypeForRecent(int contentsType, VodGroup vodGroup) {
			int vodGroupType;
			switch (PreviewChannelManager.Companion.fromInt(contentsType)) {
				case VOD_FAV:
				case TV_SERIES_FAV:
					vodGroupType = 2;
					break;
				case VOD_HISTORY:
				case TV_SERIES_HISTORY:
					vodGroupType = 3;
					break;
				default:
					vodGroupType = VodManager.get().getVodListGroupType(vodGroup);
			}
			return vodGroupType;
		}
	};

	/**
	 * Non-null only between a launch from the recent list in onCreate and onDestroy.
	 */
	private BaseRecentPolicy recentPolicy = null;

	private static final String TAG = "RecentSupportActivity";
}
