/*
 * Shows a series' seasons in one list and the episodes of the selected season beside it. onCreate
 * reads the group and VOD from the intent. loadSeasonData then either uses a flat series as its
 * own single season, or asks MOLTvManager for the season list; the reply arrives through
 * mNotifyListener and UiHandler and is parsed page by page in handleSeasonData. Selecting a season
 * posts a delayed message that swaps in a new episode fragment and requests episode page 1 through
 * a PageRequester. A season picked while a request is running waits in mRequestSeason until that
 * request ends, and mDataReqMode tells the shared error notification which load failed.
 */
package tv.solvinia.mytvonline.vod;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.leanback.view.CategoryListItemView;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.fragment.VodEpisodeListFragment;
import tv.solvinia.mytvonline.vod.fragment.VodSeasonListFragment;
import tv.solvinia.mytvonline.vod.model.CategoryListData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.SVodSeasonData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.util.PageRequester;

public class VodSeasonActivity extends BaseActivity {
	private static final String TAG = "VodSeasonActivity";

	// intent param
	public static final String PARAM_GROUP = "param_group";
	public static final String PARAM_VOD = "param_vod";
	public static final String PARAM_IS_TVSERIES = "param_is_tvseries";
	public static final String PARAM_LIST_GROUP_TYPE = "param_vod_list_group_type";
	public static final String PARAM_VOD_TYPE = "param_vod_type";

	private FrameLayout mSeasonContainer;
	private FrameLayout mEpisodeContainer;
	private ProgressBar mLoadingView;
	private ViewGroup mBaseLayout;

	private BrowseFrameLayout mBrowseFrame;
	/**
	 * Its hashCode is used as the session number sent with each season request and compared with
	 * the session of every incoming notification.
	 */
	private VodSeasonActivity mInstance;
	private VodSeasonListFragment mSeasonListFragment;
	private VodEpisodeListFragment mEpisodeListFragment;

	private VodGroup mVodGroup;
	private VodItemBase mVodData;
	private VodItemBase mRequestSeason; // 로딩 중 선택한 Season이 있는 경우 해당 Season EpisodeList를 요청한다.
	private String mVodId;
	private String mVodGroupId;
	private boolean mIsTvSeries;
	private int mVodListGroupType;
	private int mVodType;

	// season
	private ArrayList<VodItemBase> mVodSeasonList;

	// episode
	private ArrayList<VodItemBase> mVodEpisodeList;

	// vod 데이터 parsing 처리.
	private VodManager.VodDataParseTask mVodParseTask;

	/**
	 * Non-null only while an episode page request is outstanding; replaceEpisodeListFragment uses
	 * that to queue a season instead of starting a second request.
	 */
	private PageRequester mPageRequester;

	/**
	 * These two values are used both as UiHandler message codes and as values of mDataReqMode.
	 */
	private final static int TYPE_SEASON_REFRESH_DATA = 0;
	private final static int TYPE_EPISODE_REFRESH_DATA_PAGING = 1;
	private int mDataReqMode = TYPE_SEASON_REFRESH_DATA;

	/**
	 * The season row whose selected background was switched off on selection; it is switched back
	 * on when focus leaves the season list to the right.
	 */
	private CategoryListItemView mSelectedCategoryView;
	Toast toast;

	/**
	 * Only the two VOD channel notifications are passed on, posted to the main thread with the
	 * notification bundle as the message object.
	 */
	private OnNotifyListener mNotifyListener = new OnNotifyListener() {
		@Override
		public void onNotifyMessageReceived(int type, Bundle param) {
			if (type == TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodChannelList || type == TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodChannel) {
				mHandler.sendMessage(mHandler.obtainMessage(type, param));
			}
		}
	};

	private Handler mHandler = new UiHandler(this);

	/**
	 * Holds the activity weakly so queued messages do not keep it alive; onDestroy removes every
	 * pending message.
	 */
	private static class UiHandler extends Handler {
		WeakReference<VodSeasonActivity> weakActivity;

		UiHandler(VodSeasonActivity activity) {
			weakActivity = new WeakReference<VodSeasonActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			String requestUid = null;

			switch (msg.what) {
			// TYPE_SEASON_REFRESH_DATA replaces the episode list, and
			// TYPE_EPISODE_REFRESH_DATA_PAGING loads an episode page with arg1 as the page number.
			case TYPE_SEASON_REFRESH_DATA:
				weakActivity.get().replaceEpisodeListFragment((VodItemBase) msg.obj);
				break;

			case TYPE_EPISODE_REFRESH_DATA_PAGING:
				weakActivity.get().loadEpisodePageData((String) msg.obj, msg.arg1);
				break;

			// A non-null id is a season queued during the failed episode request, so page 1 of
			// that season is requested next.
			case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodChannelList:
				requestUid = weakActivity.get().handleNotifyErrorVodChannelList();
				if (requestUid != null) {
					sendMessage(
							obtainMessage(TYPE_EPISODE_REFRESH_DATA_PAGING, 1, 0, requestUid));
				}
				break;

			case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodChannel:
				weakActivity.get().handleOttInfoVodChannel((Bundle) msg.obj);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The intent is read first because initFragment hands mVodData to the season fragment, and
	 * loadSeasonData runs last because it fills that fragment. Missing extras leave the group type
	 * at 1, the VOD type at 0 and the series flag false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_season);

		mInstance = this;

		// intent 값 가져오기
		if (getIntent() != null) {
			Intent intent = getIntent();
			mVodGroup = intent.getParcelableExtra(PARAM_GROUP);
			if (mVodGroup != null) {
				mVodGroupId = mVodGroup.getId();
			}

			mVodListGroupType = intent.getIntExtra(PARAM_LIST_GROUP_TYPE, 1);
			Clog.r(TAG, "onCreate mVodListGroupType = " + mVodListGroupType);

			mVodData = intent.getParcelableExtra(PARAM_VOD);
			if (mVodData != null) {
				mVodId = mVodData.getId();
			}

			mIsTvSeries = intent.getBooleanExtra(PARAM_IS_TVSERIES, false);
			mVodType = intent.getIntExtra(PARAM_VOD_TYPE, 0);
		}

		initUI();
		initFragment();

		loadSeasonData();
	}

	@Override
	protected void onResume() {
		LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_VOD);
		super.onResume();

		// The episode page request cancelled in onPause is sent again.
		if (mPageRequester != null) {
			// The replacement requester is built from the cancelled one and its requested page; if
			// resume() reports false, there is nothing pending and the field is cleared.
			mPageRequester = new PageRequester(mPageRequester, mPageRequester.getRequestedPage());
			if (!mPageRequester.resume()) {
				mPageRequester = null;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// An episode page request is cancelled when the screen leaves the foreground and sent
		// again in onResume.
		if (mPageRequester != null) {
			mPageRequester.cancel();
		}
	}

	/**
	 * Clears queued handler messages, unregisters the notification listener and stops any running
	 * parse task, so no callback reaches a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mHandler.removeCallbacksAndMessages(null);
		MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);

		initVodDataTask();
		mSelectedCategoryView = null;
		toast = null;
	}

	@Override
	public void finish() {

		// Stopping the parse task here as well means a screen that finishes on its own does not
		// leave a parser calling back into it.
		initVodDataTask();

		super.finish();
	}

	/**
	 * On key release, F10 opens the live screen, PROG_RED does so only together with the function
	 * modifier, and key code 249 does so as well. Every other event goes first to the episode
	 * fragment, if it handles key events, and then to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_F10:
			case KeyEvent.KEYCODE_PROG_RED:
				if (event.getKeyCode() == KeyEvent.KEYCODE_F10 || event.isFunctionPressed()) {
					MolUtils.startLiveActivity(this, 0);
					return true;
				}
				break;
			case 249:
				MolUtils.startLiveActivity(this, 0);
				return true;
			default:
				break;
			}
		}

		if (mEpisodeListFragment != null && mEpisodeListFragment instanceof IDispatchKeyEvent) {
			if (((IDispatchKeyEvent) mEpisodeListFragment).dispatchKeyEvent(event)) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Drops the per-season page information in VodManager, then marks the parse task to exit,
	 * detaches its listener and cancels it, so a late result cannot update the new season's data.
	 */
	private void initVodDataTask() {

		VodManager.get().clearPageInfosPerSeason();

		if (mVodParseTask != null) {
			mVodParseTask.setExit(true);
			mVodParseTask.removeListener();
			mVodParseTask.cancel(true);
			mVodParseTask = null;
		}
	}

	private void initUI() {
		mSeasonContainer = findViewById(R.id.season_container);
		mEpisodeContainer = findViewById(R.id.episode_container);

		mBrowseFrame = findViewById(R.id.browse_frame);
		// In the episode list, moving up from position 0 returns the focused view, so focus stays
		// there. Moving right out of the season list restores the highlight of the remembered
		// season row. Returning null leaves the search to the default behaviour.
		mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {

			@Override
			public View onFocusSearch(View focused, int direction) {
				if (mEpisodeContainer.getFocusedChild() != null) {
					if (mEpisodeListFragment.getmSelectedPosition() == 0
							&& direction == View.FOCUS_UP) {
						return focused;
					}
				} else if (mSeasonContainer.getFocusedChild() != null
						&& direction == View.FOCUS_RIGHT) {
					if (mSelectedCategoryView != null) {
						mSelectedCategoryView.setEnableSelectedBg(true);
					}
				}
				return null;
			}
		});

		mLoadingView = findViewById(R.id.loading_bar);
	}

	/**
	 * The season fragment receives the VOD under the same key as PARAM_VOD; the listeners are set
	 * before the commit so that the first selection is already reported.
	 */
	private void initFragment() {
		mSeasonListFragment = new VodSeasonListFragment();
		Bundle mBundle = new Bundle();
		mBundle.putParcelable("param_vod", mVodData);
		mSeasonListFragment.setArguments(mBundle);

		mSeasonListFragment.setSelectedListener(mSeasonSelectedListener);
		mSeasonListFragment.setClickedListener(mSeasonClickedListener);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.season_container, mSeasonListFragment).commit();
	}

	/**
	 * Series에 Season이 별도로 없음.
	 *
	 * @return true: 단일 series, false: series season 존재.
	 */
	private boolean isFlat(VodItemBase vod) {

		// Only an SVodData that has a series counts as flat; an XVodData, or an SVodData without a
		// series, always takes the server season request.
		if (vod instanceof SVodData && ((SVodData) vod).getSeries() != null) {
			return true;
		}

		return false;
	}

	/**
	 * Without a server connection, the screen shows a failure toast and closes. A flat series
	 * shows its own VOD as the only season, with no season id set. Otherwise page 1 of the season
	 * list is requested, and the reply is handled in handleOttInfoVodChannel.
	 */
	private void loadSeasonData() {

		if (!ConnectionsManager.getInstance().isServerConnected()) {
			Clog.r(TAG, "loadSeasonData - not connected");
			showToast(getString(R.string.fail_loading_vod_data));
			finish();
			return;
		}

		if (isFlat(mVodData)) {
			// series season data가 별도로 없는 경우 mVodData Season 데이터로 설정.
			if (mVodSeasonList == null) {
				mVodSeasonList = new ArrayList<VodItemBase>();
			}

			mVodSeasonList.add(mVodData);

			if (mSeasonListFragment != null) {
				ArrayList<CategoryListData> seasonList = new ArrayList<CategoryListData>();
				for (int i = 0; i < mVodSeasonList.size(); i++) {
					CategoryListData item = new CategoryListData();
					item.setId(i);
					item.setTitle(mVodSeasonList.get(i).getName());
					seasonList.add(item);
				}

				mSeasonListFragment.setSeasonList(seasonList);
			}
		} else {
			mDataReqMode = TYPE_SEASON_REFRESH_DATA;
			// Season 리스트를 vod_parsing을 이용한다.
			int session = mInstance.hashCode();
			Clog.d(TAG, "loadSeasonData session = " + session);

			showLoading();

			// listener 등록 처리
			MOLTvManager.getInstance().addNotifyListener(mNotifyListener);

			// A group id that is null or not numeric throws, and the request then uses group 0.
			int groupId = 0;
			try {
				groupId = Integer.parseInt(mVodGroupId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			MOLTvManager.getInstance().appOttGetVodMultiDepthList(
					ConnectionsManager.getInstance().getDbId(), session, mVodId, 1, "0", "0",
					groupId, "*", mIsTvSeries);
		}
	}

	/**
	 * The session value here is only logged. Setting mDataReqMode to paging makes a VodChannelList
	 * error notification count as an episode failure, which keeps the screen open instead of
	 * closing it.
	 */
	private void loadEpisodePageData(String seasonId, int pageNum) {

		int session = mInstance.hashCode();
		if (!ConnectionsManager.getInstance().isServerConnected()) {
			Clog.r(TAG, "loadEpisodePageData - not connected");
			showToast(getString(R.string.fail_loading_vod_data));
			finish();
			return;
		}

		mDataReqMode = TYPE_EPISODE_REFRESH_DATA_PAGING;

		showLoading();

		int groupId = 0;

		try {
			groupId = Integer.parseInt(mVodGroupId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Clog.r(TAG, "loadEpisodePageData session = " + session);
		Clog.r(TAG, "loadEpisodePageData connected server = "
				+ ConnectionsManager.getInstance().connectedServerToString());
		Clog.r(TAG, "loadEpisodePageData groupId = " + groupId);
		Clog.r(TAG, "loadEpisodePageData pageIndex = " + pageNum);

		mPageRequester = new PageRequester(ConnectionsManager.getInstance().getDbId(), mVodId,
				seasonId, mVodGroupId, mIsTvSeries, new PageRequester.PagedListener() {
					@Override
					public void onLoaded(PageRequester requester, VodManager.VodPageInfo vodPageInfo) {
						Clog.d(TAG, "onLoaded");

						mPageRequester = null;
						handleEpisodeData(vodPageInfo);
					}

					@Override
					public void onLoadFailed(PageRequester requester) {
						Clog.d(TAG, "onLoadFailed");
						mPageRequester = null;
						mVodParseTask = null;

						initEpisodeFragmentData();

						hideLoading();
						showToast(getString(R.string.fail_loading_vod_data));

						if (mRequestSeason != null) {
							VodManager.get().clearPageInfosPerSeason();

							initEpisodeFragmentData();

							Message msg = mHandler.obtainMessage();
							msg.what = TYPE_EPISODE_REFRESH_DATA_PAGING;
							msg.obj = mRequestSeason.getId();
							msg.arg1 = 1; // page num
							mHandler.sendMessage(msg);

							mRequestSeason = null;
						}
					}
				});
		mPageRequester.request(pageNum);
	}

	/**
	 * Selection is debounced. Each new selection removes the pending refresh and posts another one
	 * 200 ms later, so scrolling across three seasons quickly loads only the last. A position of
	 * -1 posts nothing. Any exception is only printed.
	 */
	private OnItemViewSelectedListener mSeasonSelectedListener = new OnItemViewSelectedListener() {
		@Override
		public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
				RowPresenter.ViewHolder rowViewHolder, Row row) {

			Clog.r(TAG, "season onItemSelected item = " + item);
			try {
				int position = mSeasonListFragment.getSelectedPosition();
				Clog.r(TAG, "season position " + position);

				mHandler.removeMessages(TYPE_SEASON_REFRESH_DATA);

				if (mSelectedCategoryView != null) {
					mSelectedCategoryView.setEnableSelectedBg(false);
					mSelectedCategoryView = null;
				}

				if (itemViewHolder != null && itemViewHolder.view != null
						&& itemViewHolder.view instanceof CategoryListItemView) {
					Clog.r(TAG,
							"onItemSelected itemViewHolder.view = " + itemViewHolder.view);
					mSelectedCategoryView = (CategoryListItemView) itemViewHolder.view;
					mSelectedCategoryView.setEnableSelectedBg(false);
				}

				if (position != -1) {
					VodItemBase vodItem = mVodSeasonList.get(position);
					if (mHandler.hasMessages(TYPE_SEASON_REFRESH_DATA)) {
						mHandler.removeMessages(TYPE_SEASON_REFRESH_DATA);
					}
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(TYPE_SEASON_REFRESH_DATA, vodItem), 200);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Clicks on a season are only logged, because selection alone loads the episodes.
	 */
	private OnItemViewClickedListener mSeasonClickedListener = new OnItemViewClickedListener() {
		@Override
		public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
				RowPresenter.ViewHolder rowViewHolder, Row row) {
			Clog.r(TAG, "season onItemClicked item = " + item);
		}
	};

	/**
	 * Stops the previous parse task, then commits a fresh episode fragment carrying the series
	 * flag, group, list group type, VOD and season. Episodes are requested only for an
	 * SVodSeasonData; if a request is already running, the season is queued instead, and a later
	 * selection overwrites an earlier queued one.
	 */
	private void replaceEpisodeListFragment(VodItemBase vod) {
		initVodDataTask();

		mEpisodeListFragment = new VodEpisodeListFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("param_is_tvseries", mIsTvSeries);
		bundle.putParcelable("param_group", mVodGroup);
		bundle.putInt("param_vod_list_group_type", mVodListGroupType);
		bundle.putParcelable("param_vod", mVodData);
		bundle.putParcelable("param_season", vod);

		mEpisodeListFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.episode_container, mEpisodeListFragment).commit();

		if (vod != null && vod instanceof SVodSeasonData) {

			if (mPageRequester != null) {
				mRequestSeason = vod;
			} else {
				// episode list 데이터 요청 처리
				loadEpisodePageData(vod.getId(), 1);
			}
		}
	}

	/*
	 * 로딩 아이콘 show
	 */
	public void showLoading() {
		Clog.d(TAG, "showLoading");
		if (mLoadingView != null) {
			if (mLoadingView.getVisibility() != View.VISIBLE) {
				mLoadingView.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * 로딩 아이콘 hide
	 */

	public void hideLoading() {
		Clog.d(TAG, "hideLoading");
		if (mLoadingView != null) {
			if (mLoadingView.getVisibility() != View.GONE) {
				mLoadingView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Assigns a new empty list rather than clearing the old one, so a list already handed to the
	 * episode fragment keeps its items.
	 */
	private void initEpisodeFragmentData() {
		mVodEpisodeList = new ArrayList<VodItemBase>();
	}

	/**
	 * Replies whose session differs from this activity's hashCode belong to another request and
	 * are ignored. A matching reply unregisters the listener and is parsed only in season mode.
	 * Any exception, such as a null bundle, hides the loading bar.
	 */
	private void handleOttInfoVodChannel(Bundle pParam) {
		try {
			int dbIdx = pParam.getInt("db_id");
			int session = pParam.getInt("session");
			String contentUrl = pParam.getString("path");
			String groupId = pParam.getString("group_id");

			Clog.r(TAG, "*** NOTIFYMSG_OTT_INFO_VodChannel ***");
			Clog.r(TAG, "dbId = " + dbIdx);
			Clog.r(TAG, "session = " + session);
			Clog.r(TAG, "path = " + contentUrl);
			Clog.r(TAG, "groupId = " + groupId);
			Clog.r(TAG, "************************************");

			int sessionVal = mInstance.hashCode();
			Clog.r(TAG, "NOTIFYMSG_OTT_INFO_VodChannel hashCode = " + sessionVal);
			if (session != sessionVal) {
				Clog.r(TAG, "NOTIFYMSG_OTT_INFO_VodChannel mismatch session = " + session);
				return;
			}

			MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);

			if (mDataReqMode == TYPE_SEASON_REFRESH_DATA) {
				handleSeasonData(groupId, contentUrl, dbIdx, session);
			}

		} catch (Exception e) {
			e.printStackTrace();
			hideLoading();
		}
	}

	/**
	 * Chooses the parse type passed to parseVod: 0 for a series SVodData, 1 for a non-series
	 * SVodData, 6 for a series XVodData, and 0 in every other case.
	 */
	private void handleSeasonData(String groupId, String contentUrl, int dbIdx, int session) {
		int parseType = 0;

		if (mVodData instanceof SVodData) {
			parseType = mIsTvSeries ? 0 : 1;
		} else if (mVodData instanceof XVodData && mIsTvSeries) {
			parseType = 6;
		}

		mVodParseTask = VodManager.get().parseVod(parseType, groupId, 1, contentUrl, mIsTvSeries,
				new VodManager.VodItemLoadListener() {
					@Override
					public void onLoadSuccess(String groupUid, int requestPage, String contentUrl,
							VodManager.VodPageInfo vodPageInfo) {
						// An empty or missing first result closes the screen, since there are no
						// seasons to show.
						mVodParseTask = null;
						if (vodPageInfo == null || vodPageInfo.getVodList() == null
								|| vodPageInfo.getVodList().size() == 0) {
							Clog.e(TAG, "onLoadSuccess vodPageInfo = " + vodPageInfo);

							hideLoading();
							showToast(getString(R.string.fail_loading_vod_data));
							finish();
							return;
						}

						int totalItemCnt = vodPageInfo.getTotalItemCnt();
						int maxPageItemCnt = vodPageInfo.getItemCountPerPage();
						int totalPageCnt = 0;
						int currentPage = 0;

						// Both page counts use rounded-up division. With 25 seasons at 10 per
						// page, totalPageCnt is 3; after the first 10 seasons, currentPage is 1,
						// so page 2 is requested, and after all 25 it is 3 and the list is shown.
						// A per-page count of 0 leaves both counts at 0, which ends the paging.
						if (maxPageItemCnt > 0) {
							totalPageCnt = totalItemCnt / maxPageItemCnt
									+ ((totalItemCnt % maxPageItemCnt == 0) ? 0 : 1);
						}

						if (mVodSeasonList == null) {
							mVodSeasonList = new ArrayList<VodItemBase>();
						}
						mVodSeasonList.addAll(mVodSeasonList.size(), vodPageInfo.getVodList());

						if (maxPageItemCnt > 0) {
							currentPage = mVodSeasonList.size() / maxPageItemCnt
									+ ((mVodSeasonList.size() % maxPageItemCnt == 0) ? 0 : 1);
						}

						Clog.r(TAG, "onLoadSuccess maxPageItemCnt = " + maxPageItemCnt);
						Clog.r(TAG, "onLoadSuccess totalItemCnt = " + totalItemCnt);
						Clog.r(TAG,
								"onLoadSuccess mVodSeasonList.size() = " + mVodSeasonList.size());
						Clog.r(TAG, "onLoadSuccess totalPageCnt = " + totalPageCnt);
						Clog.r(TAG, "onLoadSuccess currentPage = " + currentPage);

						if (currentPage < totalPageCnt) {
							// A group uid made only of digits is parsed; an empty or non-numeric
							// one becomes 0.
							int groupIdx = !TextUtils.isEmpty(groupUid) && TextUtils.isDigitsOnly(groupUid)
									? Integer.parseInt(groupUid) : 0;
							Clog.r(TAG, "onLoadSuccess groupIndex = " + groupIdx);

							// The listener must be registered again because
							// handleOttInfoVodChannel removed it when the previous page arrived.
							MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
							MOLTvManager.getInstance().appOttGetVodMultiDepthList(dbIdx, session,
									mVodId, currentPage + 1, "0", "0", groupIdx, "*", mIsTvSeries);
						} else {
							if (mSeasonListFragment != null) {
								ArrayList<CategoryListData> seasonList = new ArrayList<CategoryListData>();
								// Unlike the flat path, each entry also carries the season id, and
								// its id is its position in mVodSeasonList.
								for (int i = 0; i < mVodSeasonList.size(); i++) {
									CategoryListData item = new CategoryListData();
									item.setId(i);
									item.setSeasonId(mVodSeasonList.get(i).getId());
									item.setTitle(mVodSeasonList.get(i).getName());
									seasonList.add(item);
								}
								mSeasonListFragment.setSeasonList(seasonList);
							}

							hideLoading();
						}
					}

					@Override
					public void onLoadFail(String groupUid, int requestPage, String contentUrl) {
						mVodParseTask = null;
						hideLoading();
						showToast(getString(R.string.fail_loading_vod_data));
						finish();
					}
				});
	}

	/**
	 * If a season was queued while this page loaded, the page is discarded and page 1 of the
	 * queued season is requested instead. A null result shows a failure toast, and an empty list
	 * shows the empty toast; both keep the screen open.
	 */
	private void handleEpisodeData(VodManager.VodPageInfo vodPageInfo) {
		mVodParseTask = null;

		if (mRequestSeason != null) {
			VodManager.get().clearPageInfosPerSeason();

			initEpisodeFragmentData();

			Message msg = mHandler.obtainMessage();
			msg.what = TYPE_EPISODE_REFRESH_DATA_PAGING;
			msg.obj = mRequestSeason.getId();
			msg.arg1 = 1; // page num
			mHandler.sendMessage(msg);

			mRequestSeason = null;

			return;
		}

		if (vodPageInfo == null || vodPageInfo.getVodList() == null) {
			Clog.e(TAG, "onLoadSuccess vodPageInfo = " + vodPageInfo);

			hideLoading();
			showToast(getString(R.string.fail_loading_vod_data));
			return;
		}

		Clog.e(TAG, "onLoadSuccess vod size = " + vodPageInfo.getVodList().size());

		if (vodPageInfo.getVodList().size() == 0) {
			hideLoading();
			showToast(getString(R.string.empty));
			return;
		}

		int totalItemCnt = vodPageInfo.getTotalItemCnt(); // total item 갯수
		int maxPageItemCnt = vodPageInfo.getItemCountPerPage(); // page 당 최대 item count 갯수
		int totalPageCnt = 0; // total page 갯수

		// totalPageCnt is only logged here; paging within a season is left to the episode
		// fragment, which gets the per-page count.
		if (maxPageItemCnt > 0) {
			totalPageCnt = totalItemCnt / maxPageItemCnt
					+ ((totalItemCnt % maxPageItemCnt == 0) ? 0 : 1);
		}

		if (mVodEpisodeList == null) {
			mVodEpisodeList = new ArrayList<VodItemBase>();
		}
		mVodEpisodeList.addAll(mVodEpisodeList.size(), vodPageInfo.getVodList());

		Clog.r(TAG, "totalItemCnt = " + totalItemCnt);
		Clog.r(TAG, "maxPageItemCnt = " + maxPageItemCnt);
		Clog.r(TAG, "totalPageCnt = " + totalPageCnt);
		Clog.r(TAG, "mVodList.size() = " + mVodEpisodeList.size());

		if (mEpisodeListFragment != null) {
			int seriesCnt = vodPageInfo.getSeriesCount();
			mEpisodeListFragment.refreshVodContentData(mVodEpisodeList, seriesCnt, maxPageItemCnt,
					1);
		}

		// The buffer is replaced right after the hand-off, so each call passes the fragment only
		// the items of the page just loaded.
		initEpisodeFragmentData();

		hideLoading();
	}

	public ViewGroup getBaseLayout() {
		return mBaseLayout;
	}

	public ProgressBar getLoadingView() {
		return mLoadingView;
	}

	/**
	 * In episode mode, this shows the failure and returns a copy of the queued season's id, or
	 * null, for UiHandler to request page 1 of that season. In season mode, the screen closes and
	 * null is returned.
	 */
	private String handleNotifyErrorVodChannelList() {
		String requestUid = null;

		if (mDataReqMode == TYPE_EPISODE_REFRESH_DATA_PAGING) {
			mVodParseTask = null;

			initEpisodeFragmentData();

			hideLoading();
			showToast(getString(R.string.fail_loading_vod_data));

			if (mRequestSeason != null) {
				VodManager.get().clearPageInfosPerSeason();
				initEpisodeFragmentData();

				requestUid = new String(mRequestSeason.getId());
				mRequestSeason = null;
			}
		} else {
			mVodParseTask = null;

			initEpisodeFragmentData();

			hideLoading();
			showToast(getString(R.string.fail_loading_vod_data));
			finish();
		}

		return requestUid;
	}

	/**
	 * The previous toast is cancelled first, so repeated failures replace the message instead of
	 * queueing one toast after another.
	 */
	private void showToast(String msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}

		toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
}
