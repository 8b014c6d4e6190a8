/*
 * Shows the episodes of one season in a single-column leanback grid and starts playback of the
 * episode the user clicks. Arguments read in onCreate fix the show, season and group; onCreateView
 * turns the season into an episode list, and refreshVodContentData either builds the grid at once
 * or first configures a Retriever, whose callback merges episode names, stills and plots into the
 * items and then builds the grid. A click on a Stalker season episode asks MOLTvManager for a
 * quality list, and any other episode asks VodManager for a URL; the replies come back through
 * mNotifyListener and UiHandler, are matched on the fragment's hash code as a session id, and end
 * in an external or internal player. Stalker episodes whose page is not loaded yet are empty
 * placeholders, and StalkerPlaylistPolicy fills them in when one is selected.
 */
package tv.solvinia.mytvonline.vod.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.wasabeef.glide.transformations.BlurTransformation;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.dialog.ListDialogWithCustomBackground;
import tv.solvinia.mytvonline.common.dialog.wrapper.BaseListDialogWrapper;
import tv.solvinia.mytvonline.common.dialog.wrapper.ChooseQualityDialogWrapper;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.blur.BlurView;
import tv.solvinia.mytvonline.exoplayer.util.MetadataExtractor;
import tv.solvinia.mytvonline.leanback.presenter.VodEpisodeListItemPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.setting.LocaleHelper;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.VodSeasonActivity;
import tv.solvinia.mytvonline.vod.externalPlayer.ExternalPlayerManager;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.SVodQualityData;
import tv.solvinia.mytvonline.vod.model.SVodSeasonData;
import tv.solvinia.mytvonline.vod.model.StkSeriesData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.XEpisodeInfo;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.model.XVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.XVodSeasonData;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetEpisodeDetailResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetSeasonDetailResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.ImageEntity;
import tv.solvinia.mytvonline.vod.tmdb.managers.Retriever;
import tv.solvinia.mytvonline.vod.util.StalkerPlaylistPolicy;

/**
 * Key events arrive through IDispatchKeyEvent.dispatchKeyEvent; returning false there leaves the
 * event to normal grid focus handling.
 */
public class VodEpisodeListFragment extends Fragment implements IDispatchKeyEvent {

    private static final String TAG = "VodEpisodeListFragment";

    private RelativeLayout mEpisodeContainer;
    private FrameLayout mSeasonBgLayout;
    private ImageView mSeasonBg;
    private BlurView mSeasonBlurView;
    private TextView mVodTitleView;
    private FrameLayout mGridContainer;
    private TextView mEmptyTextView;


    /**
     * Set to this in initData; its hashCode() is the session value sent with every service
     * request, and each reply handler drops replies whose session differs.
     */
    private VodEpisodeListFragment mInstance;
    /**
     * Cast from getActivity() in onCreate, so the host must be a VodSeasonActivity; it is used to
     * show and hide the loading indicator and to finish the screen when the server is
     * disconnected.
     */
    private VodSeasonActivity mParentActivity;
    private VodGroup mVodGroup;
    private String mVodGroupId;
    private int mVodListGroupType;
    private VodItemBase mVodData;
    private String mVodId;
    private VodItemBase mSeasonData;
    private String mSeasonId;
    /**
     * Season number for metadata lookups; initData falls back to 1 when MetadataExtractor returns
     * -1.
     */
    private int mSeasonNum;
    private boolean mIsTvSeries;

    /**
     * List handed to refreshVodContentData, or null when the season has no episodes; buildAdapter
     * reads it only when VodManager has no Stalker series data.
     */
    private ArrayList<VodItemBase> mVodEpisodeList;
    /**
     * Paging counters; mTotalPageCount is the ceiling of mTotalItemCount over mMaxPageItemCount
     * and is recomputed only when the per-page count is above zero.
     */
    private int mTotalItemCount;
    private int mMaxPageItemCount;
    private int mLastLoadingPageNumber;
    private int mTotalPageCount;
    /**
     * Chooses how an NOTIFYMSG_OTT_INFO_VodChannel reply is parsed: 0 parses it as an episode
     * page, 1 as a quality list; loadQualityData is the only place that sets it, to 1.
     */
    private int mDataReqMode = 0;
    /**
     * -1 means no recorded selection, so updateAdapter leaves the grid's focus alone.
     */
    private int mSelectedPosition = -1;
    /**
     * Parse task started by handleOttInfoVodChannel; the load handlers set it back to null, and
     * initVodDataTask stops and drops it.
     */
    private VodManager.VodDataParseTask mVodParseTask;


    private ListDialogWithCustomBackground mQualityDialog;
    private ArrayList<SVodQualityData> mQualityList;

    /**
     * State kept between a URL request and its reply: handleOttGetVod uses the item's name as the
     * player title and the command string as fallback or prefix for the returned path.
     */
    private VodItemBase mRequestGetVodUrlData;
    /**
     * Episode number of the last request; loadEpisodeVodUrl reuses the value loadQualityData
     * stored, because a quality entry carries no episode number of its own.
     */
    private int mRequestEpisodeNumber;
    private String mRequestGetVodUrlCmd;


    /**
     * Locale passed with every season detail request so the metadata comes back in the app's
     * language.
     */
    private Locale currentLocale;
    private ArrayObjectAdapter               mAdapter;
    private VerticalGridPresenter            mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private VerticalGridView                 mGridView;

    private boolean mIsPageLoading;

    /**
     * -1 while no long press is active; after a long press it counts further key-down repeats, and
     * paging happens on every second one.
     */
    private int mLongKey = -1;

    /**
     * Both stay -1 until onCreateView reads the dimensions; buildGridPresenter applies each only
     * when it is no longer -1.
     */
    int verticalSpacing = -1;
    int columnWidth = -1;


    /**
     * Quality chosen in loadEpisodeVodUrl; handleOttGetVod reads it into the player's quality
     * argument (-1 when none) and clears it before the session check, so any VodRealUrl reply
     * consumes it.
     */
    private SVodQualityData requestedQuality = null;
    private int prevPage = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first: it reads the arguments and the host activity that every later
        // step depends on.
        initData();
        currentLocale = LocaleHelper.getCurrentLocale(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episode_list, container, false);

        mEpisodeContainer = view.findViewById(R.id.episode_container);
        mSeasonBgLayout = view.findViewById(R.id.season_bg_layout);
        mSeasonBg = view.findViewById(R.id.season_bg);
        mSeasonBlurView = view.findViewById(R.id.blur_view);

        mVodTitleView = view.findViewById(R.id.title);
        if (mVodData != null) {
            mVodTitleView.setText(mVodData.getName());
        }

        mGridContainer = view.findViewById(R.id.grid_contaienr);
        mEmptyTextView = view.findViewById(R.id.empty_text);

        // Read before preRefreshEpisode, because that call can reach buildGridPresenter, which
        // applies these values to the grid.
        verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.vod_episode_list_item_vertical_spacing);
        columnWidth = getResources().getDimensionPixelOffset(R.dimen.vod_episode_list_width);

        // Runs after every findViewById above, since building the grid or the empty state touches
        // mGridContainer, mEmptyTextView and mSeasonBg.
        preRefreshEpisode();
        return view;
    }

    /**
     * Picks the backdrop from the season's own data (a screenshot URL for SVodData, a cover for
     * XVodSeasonData) and loads it blurred with a cross-fade; for other season types or an empty
     * URL nothing is loaded.
     */
    private void setCover() {
        String posterUrl = "";
        if (mSeasonData instanceof SVodData) {
            posterUrl = ((SVodData) mSeasonData).getScreenShotUrl();
        } else if (mSeasonData instanceof XVodSeasonData) {
            posterUrl = ((XVodSeasonData) mSeasonData).getCover();
        }

        if (!TextUtils.isEmpty(posterUrl)) {
            // BlurTransformation takes a radius of 20 and a sampling of 5, so the image is
            // downscaled five times before blurring; on a load error the black rectangle drawable
            // is shown instead.
            Glide.with(getActivity())
                    .load(posterUrl)
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.bitmapTransform(
                            new BlurTransformation(20, 5)))
                    .error(R.drawable.shape_rect_black)
                    .into(mSeasonBg);
        }
    }

    /**
     * Turns the season argument into a list of episode items and passes it on as one page holding
     * every item; a null season returns early, and neither the grid nor the empty text is then set
     * up.
     */
    private void preRefreshEpisode() {
        if (this.mSeasonData == null) {
            return;
        }

        if (this.mSeasonData instanceof SVodData) {
            SVodData svodData = (SVodData) this.mSeasonData;
            int[] series = svodData.getSeries();
            if (series != null && series.length > 0) {
                ArrayList<VodItemBase> episodeList = new ArrayList<>();
                for (int i = 0; i < series.length; i++) {
                    // Each entry gets its array index as id and the series number from the array,
                    // plus the season's id and command; for series {1, 2, 5} the ids are "0", "1",
                    // "2" and the series numbers 1, 2, 5.
                    episodeList.add(new SVodEpisodeData(i + "", svodData.getId(), series[i], svodData.getCmd()));
                }
                // Total count and page size are both the list size and the last loaded page is 1,
                // so mTotalPageCount comes out as 1.
                refreshVodContentData(episodeList, episodeList.size(), episodeList.size(), 1);
            } else {
                // A season without series numbers still goes through refreshVodContentData so that
                // the cover and the empty text get shown.
                refreshVodContentData(null, 0, 0, 0);
            }

        } else if (this.mSeasonData instanceof XVodSeasonData) {
            XVodSeasonData seasonData = (XVodSeasonData) this.mSeasonData;
            // Raw cast of the season's list; if the list is empty or null the empty state is built
            // instead.
            ArrayList<VodItemBase> episodeList = (ArrayList) seasonData.getEpisodeList();
            if (episodeList != null && episodeList.size() > 0) {
                refreshVodContentData(episodeList, episodeList.size(), episodeList.size(), 1);
            } else {
                refreshVodContentData(null, 0, 0, 0);
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds every adapter item so the presenter redraws them when the screen comes back to
        // the front.
        if (mAdapter != null && mAdapter.size() > 0) {
            mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());
        }

        // onStop unregisters this callback, so it is registered again each time the fragment
        // starts.
        if (retriever != null) {
            retriever.registerCallback(retrieverCallback);
        }
    }

    /**
     * Xtream connections only: selects the episode that appears in the newest history record for
     * this season, and leaves the selection untouched when no record or no matching id exists; it
     * needs mGridView, which buildGridPresenter sets before calling it.
     */
    private void restoreEpisodePosition() {
        if (!ConnectionsManager.getInstance().isXtreamCode()) {
            return;
        }

        VodHistoryItemData latestItem = findLatestHistoryBySeasonId();
        for (int position = 0; latestItem != null && position < mAdapter.size(); position++) {
            VodItemBase episodeItem = (VodItemBase) mAdapter.get(position);
            if (episodeItem.getId().equals(latestItem.getEpisodeId())) {
                Log.d(TAG, "move to Latest episode index: " + position);
                mSelectedPosition = position;
                mGridView.setSelectedPosition(position);
                return;
            }
        }
    }

    /**
     * Scans the full history list and keeps the record of this season with the highest record
     * time; the strict comparison keeps the first of equal times.
     */
    private VodHistoryItemData findLatestHistoryBySeasonId() {
        List<VodHistoryItemData> historyVodList = VodManager.get().getHistoryVodFullList(true);

        VodHistoryItemData latestItem = null;
        if (historyVodList != null && historyVodList.size() > 0) {
            for (VodHistoryItemData item : historyVodList) {
                if (mSeasonId.equals(item.getSeasonId())) {
                    if (latestItem == null || latestItem.getRecordTime() < item.getRecordTime()) {
                        latestItem = item;
                    }
                }
            }
        }

        return latestItem;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels any page request the Stalker policy still has running, so a late page result is
        // not handled after the screen has left the foreground.
        if (this.mStalkerPlaylistPolicy != null) {
            this.mStalkerPlaylistPolicy.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Releases the metadata retriever and detaches the callback; onStart registers the
        // callback again.
        if (this.retriever != null) {
            this.retriever.release();
            this.retriever.unregisterCallback(retrieverCallback);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops an unfinished parse task so its listener no longer calls into this fragment, and
        // drops the view holder so updateAdapter no longer touches the grid.
        initVodDataTask();
        mGridViewHolder = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops service notifications, then clears and nulls the handler; mNotifyListener checks
        // for a null handler, so messages arriving after this point are dropped.
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        mNotifyListener = null;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        // Detaches the grid listeners and nulls the anonymous listener and callback fields, which
        // hold references to this fragment.
        if (mGridPresenter != null) {
            mGridPresenter.setOnItemViewClickedListener(null);
            mGridPresenter.setOnItemViewSelectedListener(null);
        }
        mClickedListener = null;
        mSelectedListener = null;

        this.retrieverCallback = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Not ready while there is no grid, no focused grid item or no episode source at all;
        // returning false hands the key back to default handling.
        if (mGridView == null || mGridView.getFocusedChild() == null
                || (mVodEpisodeList == null && VodManager.get().mStkSeriesData == null)) {
            Clog.r(TAG, "dispatchKeyEvent not ready");
            return false;
        }

        // get current position
        int position = mGridView.getSelectedPosition();
        // -1 means the grid has no selection, so no position-based action can be taken.
        if (position == -1) {
            Clog.r(TAG, "dispatchKeyEvent gridview select position -1");
            return false;
        }

        int  keyCode   = event.getKeyCode();
        int keyAction = event.getAction();
        Clog.d(TAG, "dispatchKeyEvent keyCode = " + keyCode);
        Clog.d(TAG, "dispatchKeyEvent keyAction = " + keyAction);

        if (keyAction == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    // The event flagged as a long press resets the counter to 0; every later
                    // key-down repeat increments it and pages on even values, so while the key is
                    // held the list jumps 10 items on every second repeat.
                    if (event.isLongPress()) {
                        mLongKey = 0;
                    }

                    if (mLongKey > -1) {
                        mLongKey++;
                        if (mLongKey % 2 == 0) {
                            pageUp(position);
                        }
                        return true;
                    }
                    // A short press is not consumed on key-down; the single page jump happens on
                    // key-up.
                    return false;

                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (event.isLongPress()) {
                        mLongKey = 0;
                    }

                    if (mLongKey > -1) {
                        mLongKey++;
                        if (mLongKey % 2 == 0) {
                            pageDown(position);
                        }
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_UP:
                    // Wraps focus from the first episode to the last one; other positions fall
                    // through to normal navigation.
                    if (position == 0 ) {
                        Clog.r(TAG, "dispatchKeyEvent keyup position = "+position);
                        mGridView.setSelectedPosition(mAdapter.size()-1);
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mAdapter == null || mAdapter.size() == 0) {
                        return false;
                    }
                    // Wraps focus from the last episode back to the first one.
                    if (position == mAdapter.size() - 1 ) {
                        mGridView.setSelectedPosition(0);
                        return true;
                    }
                    break;

                default:
                    return false;
            }
        } else if (keyAction == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    // Pages on release only if no long press was counted; release always ends the
                    // long-press state.
                    if (mLongKey == -1) {
                        pageUp(position);
                    }
                    mLongKey = -1;
                    return true;

                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (mLongKey == -1) {
                        pageDown(position);
                    }
                    mLongKey = -1;
                    return true;

                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Stops a running parse task in three steps: it flags the task to exit, detaches its listener
     * so no result reaches this fragment, and cancels it with interruption, then forgets it.
     */
    private void initVodDataTask() {
        if (null != mVodParseTask) {
            mVodParseTask.setExit(true);
            mVodParseTask.removeListener();
            mVodParseTask.cancel(true);
            mVodParseTask = null;
        }
    }

    /**
     * With one column, 10 positions are 10 rows; the target is clamped at 0, so from position 4
     * the selection moves to 0.
     */
    private void pageUp(int position) {
        int newPosition = position - 10;
        if (newPosition < 0) {
            newPosition = 0;
        }
        mGridView.setSelectedPosition(newPosition);
    }

    /**
     * Clamped at the last item: with 15 items, position 8 would become 18 and ends at 14.
     */
    private void pageDown(int position) {
        int newPosition = position + 10;
        if (newPosition >= mAdapter.size()) {
            newPosition = mAdapter.size() - 1;
        }
        mGridView.setSelectedPosition(newPosition);
    }

    public int getmSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Resets the list and paging state and reads the launch arguments; the Stalker playlist policy
     * is created here only on Stalker connections, using "0" when the season id is empty.
     */
    private void initData() {
        mParentActivity = (VodSeasonActivity) getActivity();
        mInstance = this;
        mVodEpisodeList = null;
        mTotalItemCount = 0;
        mMaxPageItemCount = 0;
        mLastLoadingPageNumber = 0;
        mTotalPageCount = 0;
        mSelectedPosition = -1;
        mIsPageLoading = false;

        //넘어온 데이터 중에서 그룹정보 따로 저장
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mVodGroup = bundle.getParcelable("param_group");
            if (mVodGroup != null) {
                mVodGroupId = mVodGroup.getId();
            }
            // Group type defaults to 1 when the argument is absent.
            mVodListGroupType = bundle.getInt("param_vod_list_group_type", 1);
            Clog.r(TAG, "initData mVodListGroupType = " + mVodListGroupType);


            mVodData = bundle.getParcelable("param_vod");
            if (mVodData != null) {
                mVodId = mVodData.getId();
            }

            mSeasonData = bundle.getParcelable("param_season");
            if (mSeasonData != null) {
                mSeasonId = MetadataExtractor.extractSeasonId(mSeasonData);
                int seasonNum = MetadataExtractor.extractSeasonNumber(mSeasonData);
                // MetadataExtractor returns -1 when it finds no number; season 1 is used instead.
                mSeasonNum = seasonNum == -1 ? 1 : seasonNum;
            }
            mIsTvSeries = bundle.getBoolean("param_is_tvseries", false);

            if (ConnectionsManager.getInstance().isStalker()) {
                this.mStalkerPlaylistPolicy = new StalkerPlaylistPolicy(
                        ConnectionsManager.getInstance().getDbId(),
                        mVodId, TextUtils.isEmpty(mSeasonId) ? "0" : mSeasonId, mVodGroupId, mIsTvSeries);
            }

            // Arguments are kept, so a recreated fragment reads the same values again.
        }
    }

    /**
     * Replaces the episode list and paging counters and clears the selection; for 25 items at 10
     * per page the page count is 2 + 1 = 3.
     */
    public void refreshVodContentData(ArrayList<VodItemBase> episodeList, int totalItemCount, int maxPageItemCount, int lastLoadingPageNumber) {
        mVodEpisodeList = episodeList;
        mSelectedPosition = -1;
        mIsPageLoading = false;
        mLastLoadingPageNumber = lastLoadingPageNumber;
        mTotalItemCount = totalItemCount;
        mMaxPageItemCount = maxPageItemCount;

        if (mMaxPageItemCount > 0) {
            mTotalPageCount = mTotalItemCount / mMaxPageItemCount + (mTotalItemCount % mMaxPageItemCount == 0 ? 0 : 1);
        }

        // A non-null list waits for metadata: loadRetriever builds the grid once season details
        // arrive or the retriever fails, while a null list gets the cover and the grid or empty
        // text at once.
        if (episodeList != null) {
            loadRetriever();
        } else {
            Log.d(TAG, "pending load retriever cause by episode not ready yet");
            setCover();
            buildGridPresenter();
        }
    }

    /**
     * Builds the adapter and, if it has items, creates a one-column grid by hand inside
     * mGridContainer; with no items only the empty text is shown and mGridView stays unset, so
     * dispatchKeyEvent keeps reporting not ready.
     */
    private void buildGridPresenter() {
        this.mAdapter = buildAdapter();
        if (this.mAdapter == null || this.mAdapter.size() == 0) {
            this.mEmptyTextView.setVisibility(View.VISIBLE);
            return;
        }

        this.mGridContainer.setVisibility(View.VISIBLE);
        // No zoom on focus and no focus dimming; one column makes every adapter position also a
        // row index, which pageUp and pageDown rely on.
        this.mGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        this.mGridPresenter.setShadowEnabled(false);
        mGridPresenter.setNumberOfColumns(1);

        // The view holder is created with the container as parent but is not attached; the grid
        // view is added to the container a few steps later.
        this.mGridViewHolder = this.mGridPresenter.onCreateViewHolder(this.mGridContainer);
        this.mGridPresenter.setOnItemViewSelectedListener(mSelectedListener);
        this.mGridPresenter.setOnItemViewClickedListener(mClickedListener);

        this.mGridView = mGridViewHolder.getGridView();
        this.mGridView.setPadding(0, 10, 0, 20);
        this.mGridView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.mGridView.setHasFixedSize(true);

        if (-1 != this.verticalSpacing) this.mGridView.setVerticalSpacing(this.verticalSpacing);
        if (-1 != this.columnWidth) this.mGridView.setColumnWidth(columnWidth);
        ViewGroup.LayoutParams params = this.mGridView.getLayoutParams();
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the grid spans the container's width.
        params.width = -1;

        this.mGridView.setLayoutParams(params);
        this.mGridContainer.addView(mGridView);

        // Binding connects the adapter to the grid; the selection is restored only after that,
        // first from mSelectedPosition and then from watch history.
        this.mGridPresenter.onBindViewHolder(this.mGridViewHolder, this.mAdapter);
        updateAdapter();
        restoreEpisodePosition();
    }

    /**
     * Exists only on Stalker connections; it loads episode pages on request and is cancelled in
     * onPause.
     */
    StalkerPlaylistPolicy mStalkerPlaylistPolicy;

    private void gridOnItemSelected(int position) {
        Clog.r(TAG, "gridOnItemSelected position = " + position);
        Clog.r(TAG, "gridOnItemSelected mSelectedPosition = " + mSelectedPosition);

        if (position != mSelectedPosition) {
            mSelectedPosition = position;
        }
    }

    /**
     * Besides recording the position, loads a Stalker page lazily: when the selected item is an
     * empty placeholder and the first episode of its page is still empty in VodManager's series
     * data, the page is requested and merged by handleEpisodePageLoaded.
     */
    private OnItemViewSelectedListener mSelectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            gridOnItemSelected(mGridView.getSelectedPosition());

            if (!(item instanceof SVodEpisodeData)) {
                return;
            }

            SVodEpisodeData selectedItem = (SVodEpisodeData) item;
            StkSeriesData stkSeriesData = VodManager.get().mStkSeriesData;
            ArrayList<SVodEpisodeData> realEpisodeList = null;
            if (stkSeriesData != null) {
                realEpisodeList = stkSeriesData.getEpisodes(selectedItem.getPageIndex());
            }

            // Stops for real items, for pages the series data does not know, and for pages whose
            // first episode is already filled in.
            if (!selectedItem.isEmpty() || (realEpisodeList == null || !realEpisodeList.get(0).isEmpty())) {
                Clog.r(TAG, "selected item is empty but real item is populated. selectedItem: " + selectedItem
                        + " realItem: " + (realEpisodeList != null ? realEpisodeList.get(0) : null));
                return;
            }

            mParentActivity.showLoading();

            if (ConnectionsManager.getInstance().isServerConnected()) {
                // The policy's page numbers are one above getPageIndex(); handleEpisodePageLoaded
                // subtracts one again to find where the page starts in the adapter.
                mStalkerPlaylistPolicy.requestPageWithAction(selectedItem.getPageIndex() + 1, new StalkerPlaylistPolicy.Action() {
                    @Override
                    public void execute(int currentPage, VodManager.VodPageInfo vodPageInfo) {
                        mParentActivity.hideLoading();
                        handleEpisodePageLoaded(currentPage, vodPageInfo);
                    }

                    @Override
                    public void onFailed() {
                        mParentActivity.hideLoading();
                        Toast.makeText(mParentActivity, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Without a server connection the screen cannot load more episodes, so it stops
                // any parse task and closes the activity.
                Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data),
                        Toast.LENGTH_SHORT).show();
                VodEpisodeListFragment.this.initVodDataTask();
                VodEpisodeListFragment.this.getActivity().finish();
            }
        }
    };

    /**
     * Plays the clicked episode; the row and page values computed first are only logged.
     */
    private OnItemViewClickedListener mClickedListener = new OnItemViewClickedListener() {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            int position = mGridView.getSelectedPosition();
            int loadingItemCnt = mAdapter.size();
            int numberOfColumns = mGridPresenter.getNumberOfColumns();
            // Ceiling division: 7 items in one column give 7 rows, and position 6 is row 7.
            int maxRow = (loadingItemCnt / numberOfColumns) + (loadingItemCnt % numberOfColumns == 0 ? 0 : 1);
            int currentRow = ((position + 1) / numberOfColumns) + ((position + 1) % numberOfColumns == 0 ? 0 : 1);
            int nextPage = mLastLoadingPageNumber + 1;
            Clog.r(TAG, "onItemClicked position = " + position);
            Clog.r(TAG, "onItemClicked loadingItemCnt = " + loadingItemCnt);
            Clog.r(TAG, "onItemClicked numberOfColumns = " + numberOfColumns);
            Clog.r(TAG, "onItemClicked maxRow = " + maxRow);
            Clog.r(TAG, "onItemClicked currentRow = " + currentRow);
            Clog.r(TAG, "onItemClicked nextPage = " + nextPage);
            Clog.r(TAG, "onItemClicked mLastLoadingPageNumber = " + mLastLoadingPageNumber);

            VodItemBase clickItem = (VodItemBase) item;
            if (clickItem.isEmpty() == false) {
                if (position != -1) {
                    // Stalker season episodes first fetch their list of qualities; every other
                    // item asks for its stream URL directly.
                    if (mSeasonData instanceof SVodSeasonData) {
                        loadQualityData((SVodEpisodeData) item);
                    } else {
                        loadVodUrl(clickItem);
                    }
                }
            } else {
                // An empty item is a placeholder whose page is still loading.
                Toast.makeText(requireActivity(), R.string.please_wait, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The series data held by VodManager takes precedence over this fragment's own list; any
     * exception while copying yields an empty adapter, which buildGridPresenter shows as the empty
     * state.
     */
    private ArrayObjectAdapter buildAdapter() {
        VodEpisodeListItemPresenter vodEpisodeListItemPresenter =
                new VodEpisodeListItemPresenter(mIsTvSeries, mVodId, mSeasonId, mSeasonNum);
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(vodEpisodeListItemPresenter);
        try {
            if (VodManager.get().mStkSeriesData != null) {
                for (int i = 0; i < VodManager.get().mStkSeriesData.getEpisodes().size(); i++) {
                    SVodEpisodeData item = VodManager.get().mStkSeriesData.getEpisodes().get(i);
                    adapter.add(item);
                }
            } else {
                if (mVodEpisodeList != null && mVodEpisodeList.size() > 0) {
                    int itemCount = mVodEpisodeList.size();
                    for (int i = 0; i < itemCount; i++) {
                        adapter.add(mVodEpisodeList.get(i));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            adapter = new ArrayObjectAdapter(vodEpisodeListItemPresenter);
        }

        return adapter;
    }

    /**
     * Moves the grid focus back to mSelectedPosition when a view holder exists and a position has
     * been recorded.
     */
    private void updateAdapter() {
        if (mGridViewHolder != null) {
            if (mSelectedPosition != -1) {
                mGridView.setSelectedPosition(mSelectedPosition);
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that constructs the fragment.
     */
    private Handler mHandler =  new UiHandler(this);

    /**
     * Holds the fragment weakly so queued messages do not keep it alive; each message kind goes to
     * its handler method with the reply bundle taken from msg.obj.
     */
    private static class UiHandler extends Handler {
        WeakReference<VodEpisodeListFragment> weakFragment;

        UiHandler(VodEpisodeListFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodChannel:
                    weakFragment.get().handleOttInfoVodChannel((Bundle) msg.obj);
                    break;

                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodRealUrl:
                    weakFragment.get().handleOttGetVod((Bundle) msg.obj);
                    break;

                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodRealUrl:
                    weakFragment.get().handleVodRealUrlError((Bundle) msg.obj);
                    break;

                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodChannelList:
                    weakFragment.get().handleNotifyErrorVodChannelList((Bundle) msg.obj);
                    break;

            }
        }
    }

    /**
     * A channel reply without an explicit page is taken as the page after the last loaded one.
     */
    private void handleOttInfoVodChannel(Bundle msgData) {
        handleOttInfoVodChannel(mLastLoadingPageNumber + 1, msgData);
    }

    /**
     * Shared result path for policy page loads and parse tasks: it updates the paging counters,
     * merges any cached season details into the series data, writes the new page into the adapter
     * and asks for season details again so the retriever callback fills in metadata for the new
     * episodes.
     */
    private void handleEpisodePageLoaded(int currentPage, VodManager.VodPageInfo vodPageInfo) {
        mVodParseTask = null;

        if (vodPageInfo != null && vodPageInfo.getVodList() != null && vodPageInfo.getVodList().size() != 0) {
            mLastLoadingPageNumber = currentPage;
            mTotalItemCount = vodPageInfo.getTotalItemCnt();
            mMaxPageItemCount = vodPageInfo.getItemCountPerPage();

            if (mMaxPageItemCount > 0) {
                mTotalPageCount = mTotalItemCount / mMaxPageItemCount + (mTotalItemCount % mMaxPageItemCount == 0 ? 0 : 1);
            }

            // Needs VodManager's series data, since this page belongs to a Stalker series.
            List<SVodEpisodeData> totalList = VodManager.get().mStkSeriesData.getEpisodes();
            mergeMetadataFromTmdb(totalList, mDetailFromTmdb);

            if (mAdapter == null) {
                mAdapter = buildAdapter();
            } else {
                // Replaces slots starting at the page's first episode index: a page starting at 20
                // with 10 items overwrites positions 20 to 29.
                int startIndex = VodManager.get().mStkSeriesData.getFirstEpisodeIndex(currentPage - 1);
                for (int i = 0; i < vodPageInfo.getVodList().size(); i++) {
                    mAdapter.replace(startIndex + i, vodPageInfo.getVodList().get(i));
                }
            }
            updateAdapter();
            if (retriever != null) {
                retriever.requestSeasonDetails(mSeasonNum, this.currentLocale);
            }
            mParentActivity.hideLoading();
            mIsPageLoading = false;
        } else {
            Clog.e(TAG, "onLoadSuccess vodPageInfo = " + vodPageInfo);
            mIsPageLoading = false;
            Toast.makeText(mParentActivity, getString(R.string.fail_loading_vod_data),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void handleEpisodePageLoadFailed() {
        mVodParseTask = null;
        mIsPageLoading = false;

        mParentActivity.hideLoading();
        Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles a channel list reply for this fragment only: a different session returns early, and
     * a matching one removes the notify listener so later replies are ignored until a new request
     * registers it again.
     */
    private void handleOttInfoVodChannel(int currentPage, Bundle msgData) {
        try {
            int db_id = msgData.getInt("db_id");
            int session = msgData.getInt("session");
            String path = msgData.getString("path");
            String groupId = msgData.getString("group_id");
            Clog.r(TAG, "*** NOTIFYMSG_OTT_INFO_VodChannel ***");
            Clog.r(TAG, "dbId = " + db_id);
            Clog.r(TAG, "session = " + session);
            Clog.r(TAG, "path = " + path);
            Clog.r(TAG, "groupId = " + groupId);
            Clog.r(TAG, "************************************");

            int hashCode = mInstance.hashCode();
            Clog.r(TAG, "NOTIFYMSG_OTT_INFO_VodChannel hashCode = " + hashCode);
            if (session != (hashCode)) {
                Clog.r(TAG, "NOTIFYMSG_OTT_INFO_VodChannel mismatch session = " + session);
                return;
            }

            MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);

            // 서비스로 부터 확보된 url 파싱 시작
            if (mDataReqMode == 0) {
                // Episode pages are parsed with mode 2, or mode 6 when the show is an XVodData.
                int mMode = 2;
                if (mVodData instanceof XVodData) {
                    mMode = 6;
                }
                mVodParseTask = VodManager.get().parseVod(mMode, groupId,
                        currentPage, path, mIsTvSeries, new VodManager.VodItemLoadListener() {
                            @Override
                            public void onLoadSuccess(String groupId, int currentPage,
                                                      String path, VodManager.VodPageInfo vodPageInfo) {
                                handleEpisodePageLoaded(currentPage, vodPageInfo);
                            }

                            @Override
                            public void onLoadFail(String groupId, int currentPage, String path) {
                                handleEpisodePageLoadFailed();
                            }
                        });
            } else if (mDataReqMode == 1) {
                // Quality lists are parsed with mode 4 as page 1.
                mVodParseTask = VodManager.get().parseVod(4,
                        groupId, 1, path, mIsTvSeries, new VodManager.VodItemLoadListener() {

                            @Override
                            public void onLoadSuccess(String groupId, int currentPage,
                                                      String path, VodManager.VodPageInfo vodPageInfo) {
                                mVodParseTask = null;

                                if (vodPageInfo == null || vodPageInfo.getVodList() == null ||
                                        vodPageInfo.getVodList().size() == 0) {
                                    Clog.e(TAG, "onLoadSuccess vodPageInfo = " + vodPageInfo);
                                    mParentActivity.hideLoading();
                                    Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                mQualityList = vodPageInfo.getVodList();
                                if (mQualityList == null) {
                                    mParentActivity.hideLoading();
                                    Toast.makeText(getActivity(),
                                            getString(R.string.fail_loading_vod_data),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                mParentActivity.hideLoading();
                                // A single quality needs no choice and goes straight to the URL
                                // request; several open the choice dialog.
                                if (mQualityList.size() == 1) {
                                    SVodQualityData quality =
                                            mQualityList.get(0);
                                    loadEpisodeVodUrl(quality);
                                } else {
                                    showChooseQualityDialog();
                                }
                            }

                            @Override
                            public void onLoadFail(String groupId, int currentPage, String path) {
                                mVodParseTask = null;
                                mParentActivity.hideLoading();
                                Toast.makeText(getActivity(),
                                        getString(R.string.fail_loading_vod_data),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }

        } catch (Exception e) {
            // Any failure while reading the reply or starting the parse clears the loading state
            // so the screen does not stay blocked.
            e.printStackTrace();
            mIsPageLoading = false;
            mParentActivity.hideLoading();
        }
    }

    /**
     * Turns a stream URL reply into playback: the returned path is completed against the request
     * command, then the external player from ExternalPlayerManager is started if there is one,
     * otherwise the internal player with the whole episode list.
     */
    private void handleOttGetVod(Bundle msgData) {
        msgData.getInt("db_id");
        int session = msgData.getInt("session");
        Clog.r(TAG, "NOTIFYMSG_OTT_INFO_VodRealUrl session = " + session);
        int qualityVal = -1;
        if (requestedQuality != null) qualityVal = requestedQuality.getQuality();
        requestedQuality = null;
        if (session != (mInstance.hashCode())) {
            Clog.r(TAG, "NOTIFYMSG_OTT_INFO_VodRealUrl session mismatch");
            return;
        }
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        mParentActivity.hideLoading();

        String vodPath = msgData.getString("vod_path");
        Clog.d(TAG, "NOTIFYMSG_OTT_INFO_VodRealUrl vodPath = " + vodPath);

        // An empty path falls back to the command itself; a path without "://" is appended to it,
        // so command "X" and path "Y" give "XY".
        if (TextUtils.isEmpty(vodPath)) {
            vodPath = this.mRequestGetVodUrlCmd;
        } else if (vodPath.indexOf("://") == -1) {
            vodPath = String.format("%s%s", this.mRequestGetVodUrlCmd, vodPath);
        }

        ExternalPlayerManager externalPlayerManager = new ExternalPlayerManager(requireContext().getPackageManager());
        ResolveInfo resolveInfo = externalPlayerManager.getExternalPlayer();
        if (resolveInfo != null) {
            Intent exInt = new Intent(Intent.ACTION_VIEW);
            exInt.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            exInt.setData(Uri.parse(vodPath));
            // The external player is launched in a new task with FLAG_ACTIVITY_CLEAR_TOP and no
            // result is awaited.
            exInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(exInt);
        } else {
            StkSeriesData stkSeriesData = VodManager.get().mStkSeriesData;

            // The internal player gets the full Stalker episode list when one exists, or a copy of
            // this fragment's list.
            ArrayList<VodItemBase> episodeList = stkSeriesData != null ?
                    stkSeriesData.getEpisodesWithVodItemBase() : new ArrayList<>(mVodEpisodeList);
            String title = mRequestGetVodUrlData.getName();

            VodItemBase selectedUiItem = (VodItemBase) mAdapter.get(mGridView.getSelectedPosition());
            int startIndex = 0;
            // Start index is the list position with the selected item's id; a placeholder or an id
            // not found leaves it at 0.
            for (int i = 0; episodeList != null && i < episodeList.size(); i++) {
                VodItemBase item = episodeList.get(i);
                if (!selectedUiItem.isEmpty() && selectedUiItem.getId().equals(item.getId())) {
                    startIndex = i;
                    break;
                }
            }

            Clog.r(TAG, "handleOttGetVod startIndex = " + startIndex);
            if (episodeList != null) {
                // Request code 1; the player's answer comes back in onActivityResult.
                MolUtils.startActivityResultForFragment(this, title,
                        vodPath, 1, mVodGroup,
                        mVodListGroupType, mVodData, mIsTvSeries, mSeasonData, startIndex, episodeList, qualityVal);
            } else {
                MolUtils.startActivityResultForFragment(this, title,
                        vodPath, 1, mVodGroup,
                        mVodListGroupType, mVodData, mIsTvSeries, qualityVal);
            }
        }
    }

    /**
     * Syncs the list after playback returns with result code 924: placeholders are swapped for
     * episodes loaded meanwhile, and the episode that ended is selected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (924 == resultCode) {
            Bundle bundle = data.getExtras();

            if (bundle != null) {
                StkSeriesData stkSeriesData = VodManager.get().mStkSeriesData;
                if (stkSeriesData != null) {
                    List<SVodEpisodeData> realList = stkSeriesData.getEpisodes();
                    // Lists are aligned by index; a slot is replaced only when the adapter holds a
                    // placeholder and the series data holds a real episode there.
                    for (int i = 0; i < mAdapter.size() && i < realList.size(); i++) {
                        VodItemBase cachedItem = (VodItemBase) mAdapter.get(i);
                        VodItemBase realItem = realList.get(i);

                        if (cachedItem.isEmpty() && realItem.isEmpty() == false) {
                            mAdapter.replace(i, realItem);
                        }
                    }
                }

                // Prefers the ended episode's id; without one, the play queue index is used as the
                // position, and an id that matches nothing selects position 0.
                int selectedPosition = 0;
                String episodeId = bundle.getString("ended_episode_id");
                if (!TextUtils.isEmpty(episodeId)) {
                    for (int i = 0; i < mAdapter.size(); i++) {
                        VodItemBase item = (VodItemBase) mAdapter.get(i);
                        if (!item.isEmpty() && item.getId().equals(episodeId)) {
                            selectedPosition = i;
                            break;
                        }
                    }
                } else {
                    selectedPosition = bundle.getInt("ended_playqueue_index");
                }

                if (mSelectedPosition != selectedPosition) {
                    mSelectedPosition = selectedPosition;
                    mGridView.setSelectedPosition(selectedPosition);
                }
            }
        }
    }

    /**
     * Ends a failed URL request of this session by removing the listener, hiding the loading
     * indicator and showing an error toast.
     */
    private void handleVodRealUrlError(Bundle msgData) {
        int session = msgData.getInt("session");
        if (session != (hashCode())) {
            Clog.r(TAG, "handleVodRealUrlError mismatch session = " + session);
            return;
        }
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);

        mParentActivity.hideLoading();
        Clog.e(TAG, "real vod url fail");
        Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
    }

    /**
     * Requests a stream URL for the clicked item; the episode number comes from the series number
     * for Stalker seasons, from the episode number for Xtream episodes, and is 1 for other items,
     * and anything below 1 is rejected.
     */
    private void loadVodUrl(final VodItemBase clickItem) {
        if (clickItem == null) {
            Clog.r(TAG, "loadVodUrl clickItem is null");
            Toast.makeText(mParentActivity, getString(R.string.fail_loading_vod_data),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!ConnectionsManager.getInstance().isServerConnected()) {
            Clog.r(TAG, "loadVodUrl not connected server");
            Toast.makeText(mParentActivity, getString(R.string.fail_loading_vod_data),
                    Toast.LENGTH_SHORT).show();
            // A lost server connection closes the whole screen rather than just failing this
            // click.
            mParentActivity.finish();
            return;
        }

        try {
            int hashCode = mInstance.hashCode();
            int episodeNumber = 1;
            if (mSeasonData instanceof SVodData) {
                SVodEpisodeData episodeData = (SVodEpisodeData) clickItem;
                episodeNumber = episodeData.getSeriesNumber();
            } else if (clickItem instanceof XVodEpisodeData) {
                XVodEpisodeData xVodEpisodeData = (XVodEpisodeData) clickItem;
                episodeNumber = xVodEpisodeData.getEpisodeNum();
            }

            if (episodeNumber < 1) {
                Clog.r(TAG, "loadVodUrl clickItem is null");
                String errMessage = getString(R.string.fail_loading_vod_data) + " - "
                        + getString(R.string.vod_error_series_number, episodeNumber);
                Toast.makeText(mParentActivity, errMessage, Toast.LENGTH_SHORT).show();
                return;
            }

            mRequestEpisodeNumber = episodeNumber;
            mRequestGetVodUrlData = clickItem;
            // Passes the session value and the notify listener; the result arrives later as
            // NOTIFYMSG_OTT_INFO_VodRealUrl, and a null command means the item cannot be played at
            // all.
            mRequestGetVodUrlCmd = VodManager.get().getVodUrl(
                    ConnectionsManager.getInstance().getDbId(), hashCode, mVodData,
                    clickItem, episodeNumber, mIsTvSeries, mNotifyListener);

            if (mRequestGetVodUrlCmd != null) {
                // The loading indicator is shown only for Stalker episode items; handleOttGetVod
                // or the error handler hides it.
                if (clickItem instanceof SVodEpisodeData) {
                    mParentActivity.showLoading();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.video_error_can_not_play), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the stream URL for one chosen quality, reusing the episode number stored by
     * loadQualityData; the quality is remembered so the player can be told which one was picked.
     */
    private void loadEpisodeVodUrl(SVodQualityData quality) {
        if (quality == null) {
            Clog.r(TAG, "loadEpisodeVodUrl qualityData is null");
            Toast.makeText(mParentActivity, getString(R.string.fail_loading_vod_data),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!ConnectionsManager.getInstance().isServerConnected()) {
            Clog.r(TAG, "loadEpisodeVodUrl not connected server");
            Toast.makeText(mParentActivity, getString(R.string.fail_loading_vod_data),
                    Toast.LENGTH_SHORT).show();
            mParentActivity.finish();
            return;
        }

        if (mRequestEpisodeNumber < 1) {
            Clog.r(TAG, "loadEpisodeVodUrl qualityData is null");
            String errMessage = getString(R.string.fail_loading_vod_data) + " - "
                    + getString(R.string.vod_error_episode_number, mRequestEpisodeNumber);
            Toast.makeText(mParentActivity, errMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        int hashCode = mInstance.hashCode();
        this.mRequestGetVodUrlCmd = VodManager.get().getVodUrl(
                ConnectionsManager.getInstance().getDbId(), hashCode, mVodData,
                quality, mRequestEpisodeNumber, mIsTvSeries, mNotifyListener);
        requestedQuality = quality;

        if (mRequestGetVodUrlCmd != null) {
            mParentActivity.showLoading();
        } else {
            Toast.makeText(getActivity(), getString(R.string.video_error_can_not_play),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks MOLTvManager for the quality variants of a Stalker episode; the reply is parsed as a
     * quality list because mDataReqMode is set to 1 before the request.
     */
    private void loadQualityData(SVodEpisodeData clickItem) {
        if (clickItem == null) {
            Clog.r(TAG, "loadQualityData clickItem is null");
            Toast.makeText(mParentActivity, getString(R.string.fail_loading_vod_data),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!ConnectionsManager.getInstance().isServerConnected()) {
            Clog.r(TAG, "loadQualityData not connected server");
            Toast.makeText(mParentActivity, getString(R.string.fail_loading_vod_data),
                    Toast.LENGTH_SHORT).show();
            mParentActivity.finish();
            return;
        }

        try {
            mParentActivity.showLoading();

            int groupId = 0, hashCode = mInstance.hashCode();
            String seasonId = "0", seriesId = "0";
            try {
                // Assignments run in order, so a group id that does not parse as an integer leaves
                // groupId at 0 while the season and series ids are already set.
                seasonId = mSeasonData.getId();
                seriesId = clickItem.getId();
                groupId = Integer.parseInt(mVodGroupId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDataReqMode = 1;
            mRequestEpisodeNumber = clickItem.getSeriesNumber();
            mRequestGetVodUrlData = clickItem;

            // The listener is added before the request so the reply cannot arrive unheard; the
            // matching reply handler removes it again.
            MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
            MOLTvManager.getInstance().appOttGetVodMultiDepthList(
                    ConnectionsManager.getInstance().getDbId(), hashCode, mVodId, 1,
                    seasonId, seriesId, groupId, "*", mIsTvSeries);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the quality list titled with the show's name; the listener passes the picked quality
     * to loadEpisodeVodUrl.
     */
    private void showChooseQualityDialog() {

        BaseListDialogWrapper.OnListDialogEventListener<SVodQualityData> listDialogEventListener =
                new BaseListDialogWrapper.OnListDialogEventListener<SVodQualityData>() {

            @Override
            public void onItemClicked(SVodQualityData mDatas, int position) {
                loadEpisodeVodUrl(mDatas);
            }
        };

        ChooseQualityDialogWrapper wrapper = new ChooseQualityDialogWrapper(requireContext(), listDialogEventListener);

        wrapper.setCommonTitle(this.mVodData.getName());
        mQualityDialog = wrapper.build(mQualityList, 0);

        // refresh wallpaper refer to current backdrops.
        if (this.backdrops != null && this.backdrops.size() > 0) {
            Random random = new Random();
            int img_idx = random.nextInt(backdrops.size());
            ImageEntity backdrop = this.backdrops.get(img_idx);
            mQualityDialog.setWallpaper(backdrop.getFile_path());
        }
        mQualityDialog.disableBlur();
        mQualityDialog.show(requireFragmentManager(), "ListDialog");
    }

    /**
     * Ends a failed channel list request of this session with the same cleanup as a failed URL
     * request.
     */
    private void handleNotifyErrorVodChannelList(Bundle msgData) {
        int session = msgData.getInt("session");
        if (session != (hashCode())) {
            Clog.r(TAG, "NOTIFYMSG_OTT_ERROR_VodChannelList mismatch session = " + session);
            return;
        }

        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);

        mParentActivity.hideLoading();
        Clog.e(TAG, "group update fail, vod group list is null");
        Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
    }

    /**
     * Forwards only the four reply kinds to the UI handler and ignores all other notifications.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {

        @Override
        public void onNotifyMessageReceived(int what, Bundle data) {

            switch(what)
            {
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodChannelList:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodRealUrl:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodChannel:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodRealUrl:
                    // Reads mHandler once so the null check and the send use the same reference;
                    // after onDetach sets it to null, replies are dropped.
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(what, data));
                    }
                    break;
            }

        }
    };

    Retriever retriever;
    /**
     * Season details kept only when no Stalker series data existed when they arrived;
     * handleEpisodePageLoaded merges them into newly loaded pages.
     */
    private GetSeasonDetailResponse mDetailFromTmdb = null;
    /**
     * Backdrops from the last image update, used for the quality dialog's wallpaper.
     */
    private List<ImageEntity> backdrops = null;

    /**
     * Picks the metadata provider and id from the show type: SVodData supplies its own provider
     * and kinopoisk id, XVodData uses "tmdb" with its TMDB id, and other types pass empty strings.
     */
    private void loadRetriever() {
        String apiKind = "";
        String id = "";

        if (this.mVodData instanceof SVodData) {
            apiKind = ((SVodData) this.mVodData).getAutoCompleteProvider();
            id = ((SVodData) this.mVodData).getKinopoiskId();
        } else if (this.mVodData instanceof XVodData) {
            apiKind = "tmdb";
            id = Integer.toString(((XVodData) this.mVodData).getTmdbId());
        }

        // prepare retriever
        Retriever retriever = new Retriever.Builder().build(getContext(), apiKind);
        // The local and the field refer to the same retriever; onStart and onStop work on the
        // field.
        this.retriever = retriever;

        // prepare done
        if (retriever != null) {
            // Configuration finishes asynchronously in onConfigurationFinished, which goes on to
            // request details and images.
            retriever.registerCallback(this.retrieverCallback);

            // bind id
            retriever.configuration("tv", id);
        } else {
            // fall back to the season cover
            setCover();
            buildGridPresenter();
        }
    }

    @Deprecated
    private <T> void mergeMetadataFromTmdb(List<T> episodes, GetSeasonDetailResponse summary) {
        // The single-pass do-while lets the null check leave with break.
        do {
            if (summary == null) {
                Clog.r(TAG, "merge Metadata failed. cause by tmdb is empty");
                break;
            }

            Iterator<T> data = episodes != null ? episodes.iterator() : null;
            while (data != null && data.hasNext()) {
                VodItemBase item = (VodItemBase) data.next();
                if (item instanceof SVodEpisodeData) {
                    SVodEpisodeData svodItem = (SVodEpisodeData) item;

                    List<GetEpisodeDetailResponse> episodeDetails = summary.getEpisodes();
                    for (GetEpisodeDetailResponse episode : episodeDetails) {
                        if (episode.getEpisode_number() == svodItem.getSeriesNumber()) {
                            svodItem.setName(episode.getName());
                            svodItem.setImgPath(episode.getStill_path());
                            svodItem.setDescription(episode.getOverview());
                            break;
                        }
                    }
                } else if (item instanceof XVodEpisodeData) {
                    XVodEpisodeData xVodEpisode = (XVodEpisodeData) item;

                    List<GetEpisodeDetailResponse> episodeDetails = summary.getEpisodes();
                    for (GetEpisodeDetailResponse episode : episodeDetails) {
                        if (episode.getEpisode_number() == xVodEpisode.getEpisodeNum()) {
                            xVodEpisode.setName(episode.getName());

                            // Xtream episodes get a new info object holding only the still and the
                            // plot, replacing any info set before.
                            XEpisodeInfo episodeInfo = new XEpisodeInfo();
                            episodeInfo.setMovieImage(episode.getStill_path());
                            episodeInfo.setPlot(episode.getOverview());
                            xVodEpisode.setInfo(episodeInfo);
                            break;
                        }
                    }
                }
            }
        } while (false);
    }

    /**
     * Continues the metadata flow: configuration triggers the season detail and image requests,
     * season details are merged and build the grid once, and images are stored for the quality
     * dialog.
     */
    Retriever.Callback retrieverCallback = new Retriever.AbstractCallback() {
        @Override
        public void onConfigurationFinished(Retriever retrieverImpl) {
            // A fragment no longer added to its activity releases the retriever instead of
            // updating views.
            if (!isAdded()) {
                if (retrieverImpl != null) {
                    retrieverImpl.release();
                    retrieverImpl.unregisterCallback(retrieverCallback);
                }

                Clog.r(TAG, "retriever configuration finished but retriever no longer needed");
                return;
            }

            // A failed configuration falls back to the season cover and a grid without metadata.
            if (retrieverImpl == null) {
                Clog.r(TAG, "retriever configuration failed");
                setCover();
                buildGridPresenter();
                return;
            }

            // fetch metadata for image & episode
            mParentActivity.showLoading();
            retrieverImpl.requestSeasonDetails(VodEpisodeListFragment.this.mSeasonNum, VodEpisodeListFragment.this.currentLocale);
            retrieverImpl.requestImages();
        }

        @Override
        public void onSeasonDetailUpdated(int season, GetSeasonDetailResponse details) {
            // Hidden before the checks so the indicator also clears when the fragment has gone or
            // no details exist.
            mParentActivity.hideLoading();
            if (!isAdded()) {
                if (retriever != null) {
                    retriever.release();
                    retriever.unregisterCallback(retrieverCallback);
                }

                Clog.r(TAG, "retriever season detail updated but retriever no longer needed");
                return;
            }

            if (details == null) {
                Clog.r(TAG, "retriever season detail updated but not exist detail on tmdb server");
                // just fallback
                setCover();
                buildGridPresenter();
                return;
            }

            StkSeriesData stkSeriesData;
            // Details are stored on VodManager's series data when there is one, otherwise kept
            // here for later page merges.
            if ((stkSeriesData = VodManager.get().mStkSeriesData) != null) {
                stkSeriesData.setTmdbInfo(details);
            } else {
                mDetailFromTmdb = details;
            }

            // stalker series 와 tmdb 의 into 합침.
            List<?> targetList;
            if (stkSeriesData != null) {
                targetList = stkSeriesData.getEpisodes();
            } else {
                targetList = mVodEpisodeList;
            }
            // Merges into the list the adapter is built from, so the grid built next shows the new
            // names and images.
            mergeMetadataFromTmdb(targetList, details);

            Glide.with(getActivity())
                    .load(details.getPoster_path())
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.bitmapTransform(
                            new BlurTransformation(20, 5)))
                    .error(R.drawable.shape_rect_black)
                    .into(mSeasonBg);

            // Only the first detail update builds the grid; later ones, such as after a page load,
            // only change the item data.
            if (mAdapter == null) {
                buildGridPresenter();
            } else {
                Clog.r(TAG, "retriever season detail updated but already adapter initialized");
            }
        }

        @Override
        public void onImagesUpdated(List<ImageEntity> backdrops, List<ImageEntity> posters) {
            Log.d(TAG, "** onImagesUpdated **");
            // Keeps the backdrops for later dialogs and, if the quality dialog is open now, swaps
            // its wallpaper to a random one.
            if (!backdrops.isEmpty()) {
                if (mQualityDialog != null && mQualityDialog.isVisible() && backdrops.size() > 0) {
                    Random rand = new Random();
                    int img_idx = rand.nextInt(backdrops.size());
                    ImageEntity backdrop = backdrops.get(img_idx);
                    mQualityDialog.setWallpaper(backdrop.getFile_path());
                }
                VodEpisodeListFragment.this.backdrops = backdrops;
            } else {
                Log.d(TAG, "onImagesUpdated. but does not contains backdrop");
            }
        }
    };
}
