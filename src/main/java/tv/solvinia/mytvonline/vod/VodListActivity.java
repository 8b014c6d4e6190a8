/*
 * Shows the video-on-demand browser, with a column of top categories, an optional column of
 * subgroups and a content grid. The view slides between the group columns and the content grid by
 * animating the root frame's horizontal scroll. Group data comes either from a session-based
 * request to VodManager or, for other server types, from lists VodManager already holds. Results
 * arrive through VodDataListener callbacks, are checked against the session in mLastSession, and
 * are posted to a Handler so list and fragment updates run on the main thread. Selecting a
 * category schedules a delayed page load, adult groups may first need a parental PIN, and a server
 * refresh removes the fragments and then restarts the activity in the same mode.
 */
package tv.solvinia.mytvonline.vod;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.manager.ServerRefresher;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.model.RecentVodPendingItem;
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.fragment.VodContentListFragment;
import tv.solvinia.mytvonline.vod.fragment.VodDepth2GroupListFragment;
import tv.solvinia.mytvonline.vod.fragment.VodGroupListFragment;
import tv.solvinia.mytvonline.vod.model.CategoryListData;
import tv.solvinia.mytvonline.vod.model.VodFilterData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodTopGroup;
import tv.solvinia.mytvonline.vod.service.VodDataReqType;
import tv.solvinia.mytvonline.vod.service.VodResData;

/**
 * Implements VodDataListener so that VodManager can report group results, list results and
 * loading-state changes to this screen.
 */
public class VodListActivity extends VodConnectionActivity implements VodDataListener {

    private static final String TAG = "VodListActivity";

    // Device specific live/vod toggle key
    private static final int KEYCODE_LIVEVOD2 = 249;

    /**
     * Set to this in init and used by the group-build task and the load handlers to show toasts
     * and finish; it is null until init has run.
     */
    private VodListActivity mInstance;

    /**
     * The three columns of the layout. Focus search decides where a D-pad move goes by checking
     * which of these holds the focused child.
     */
    private FrameLayout mTopCategoryContainer;
    private FrameLayout mDepth2CategoryContainer;
    private FrameLayout mContentContainer;

    /**
     * Selects TV series data instead of movies for every VodManager request and group list. It is
     * set in init from the pending recent item or the intent extra, and a long press relaunches
     * the list with the opposite value.
     */
    private boolean mIsTvSeriesMode = false;
    /**
     * When true, the next up event of the live/vod key is swallowed once and the flag is cleared,
     * so that release does not open live TV.
     */
    private boolean mIgnoreLiveVodUpKey = false;

    /**
     * Main-thread handler that every VodDataListener callback and refresh event goes through.
     * onPause removes all of its pending messages, including delayed group loads.
     */
    private Handler mHandler = new UiHandler(this);

    /**
     * Message codes that UiHandler.handleMessage dispatches to the matching handle method. obj
     * carries the selected VodGroup.
     */
    private static final int MESSAGE_VOD_GROUP_SELECT = 1;

    /**
     * Queues loadPageData for a further page: obj is the group id and arg1 the page number.
     */
    private static final int MESSAGE_PAGE_SCROLL = 3;

    /**
     * For the list-mode update, obj carries the target mode, arg1 the maximum margin and arg2 the
     * current value. The completion message carries the mode in arg1.
     */
    private static final int MESSAGE_UPDATE_LIST_MODE = 4;
    private static final int MESSAGE_COMPLETE_LIST_MODE = 5;

    /**
     * Posted by onVodRequestSuccess for LIST and GROUP results. The fail codes carry the server
     * result code in arg1 and the VodResData in obj.
     */
    private static final int MESSAGE_UPDATE_VOD_PAGE = 6;
    private static final int MESSAGE_UPDATE_GROUP = 10;
    private static final int MESSAGE_FAIL_GROUP = 11;
    private static final int MESSAGE_LIST_FAIL = 13;
    /**
     * arg1 and arg2 carry the old and new VodManager loading state.
     */
    private static final int MESSAGE_INIT_STATE_CHANGED = 14;

    /**
     * Sent by the server refresh listener when a refresh starts and when it ends.
     */
    private static final int MESSAGE_REFRESH_START = 15;
    private static final int MESSAGE_REFRESH_END = 16;

    /**
     * Top-level categories in display order. The top list fragment's selected position indexes
     * straight into this list, so the Favorite and History entries inserted by buildCategoryList
     * must match the rows built from it.
     */
    private ArrayList<VodTopGroup> mTopVodGroupList;

    /**
     * Null until initFragment or the replace methods create them, and null again after
     * refreshStart. isInitialized checks the top and content fragments.
     */
    private VodGroupListFragment mTopVodGroupListFragment;
    private VodDepth2GroupListFragment mDepth2VodGroupListFragment;
    private VodContentListFragment mVodContentListFragment;

    /**
     * Session number of the latest VodManager request; results with any other session are dropped.
     * -1 means no request, and a request that returns -1 makes loadVodGroupData close the screen.
     */
    private int mLastSession;

    /**
     * Last top category and subgroup chosen. They let a reselected row skip reloading, and they
     * let handleUpdateVodPage accept only results for the group still shown.
     */
    private VodTopGroup mLastTopVodGroup;
    private VodGroup mLastDepth2VodGroup;

    /**
     * Page number of the pending list load. loadPageData sets it and initContentFragmentData
     * resets it to 0 after each page is handled.
     */
    private int mRequestVodPageNumber;

    /**
     * The parental PIN dialog while it is showing. showPinCode refuses a second dialog and clears
     * this field on dismiss.
     */
    private PinDialogFragment mPinDialogFragment;

    /**
     * Items collected for the current group. On Stalker servers two pages are appended into it;
     * other servers replace it whole.
     */
    private ArrayList<VodItemBase> mVodList = new ArrayList<>();

    /**
     * Background task that converts a group result into categories. onDestroy cancels it if it has
     * not finished.
     */
    private AsyncTask mCategoryBuildTask;
    /**
     * True while a slide animation runs. changeViewMode refuses new requests until
     * handleCompleteViewMode clears it.
     */
    private boolean isChangingViewMode = false;
    /**
     * True once the PIN has matched, or the PIN is disabled, for the current selection. Every new
     * category or subgroup selection resets it, so moving away and back asks for the PIN again.
     */
    private boolean isSuccessAdultCertification = false;
    /**
     * Which side is shown: the group columns (scroll 0) or the content grid (scrolled by one
     * group-item width).
     */
    private int mViewMode = VIEW_MODE_GROUP_LIST;

    /**
     * Root frame whose scrollX is animated to slide between modes, and whose focus-search listener
     * routes D-pad moves between the columns.
     */
    private BrowseFrameLayout mBrowseFrame;
    private ProgressBar mLoadingView;
    private TextView mTitleView;

    /**
     * Cleared to false at the end of the first onStart, so only later starts can re-run init.
     */
    boolean isDirty = true;

    /**
     * Counter for held channel or page keys, -1 when no long press is active. After a long press,
     * every second repeated down event pages the list, and the up event resets the counter without
     * paging again.
     */
    private int mLongKey = -1;
    /**
     * Set when a long press of the live/vod or green key has already switched modes, so the
     * matching up event is swallowed instead of acting as a short press.
     */
    private boolean mIsLongKey = false;


    /**
     * Reads only the ignore-key extra here. Data and views are set up later, in onInitialized.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Clog.r(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if (i != null && i.getExtras() != null) {
            mIgnoreLiveVodUpKey = i.getExtras().getBoolean(
                    "param_ignore_live_vod_up_key",
                    false);
        }
    }

    /**
     * Closes with a toast when no server is connected. Otherwise it picks the starting top row
     * from the recent-VOD pending item and builds the screen. If the item names a VOD id, it also
     * opens that title's detail screen.
     */
    @Override
    protected void onInitialized() {
        if (!ConnectionsManager.getInstance().isServerConnected()) {
            Clog.e(TAG, "onCreate server not connected");
            Toast.makeText(VodListActivity.this, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Row 0 is the default when no pending item is given.
        int targetCategory = 0;
        Bundle extras = getIntent().getExtras();
        RecentVodPendingItem pendingItem = null;

        if (extras != null) {
            pendingItem = extras.getParcelable("solvinia.intent.extra.EXTRA_RECENT_VOD_PENDING_ITEM");
            targetCategory = getReservedCategory(pendingItem);
        }

        init(targetCategory);

        if (pendingItem != null) {
            if (!TextUtils.isEmpty(pendingItem.getVodId())) {
                // The detail screen is started after init, so the list is already loading
                // underneath it.
                MolUtils.startVodDetailActivityFromRecent(this, pendingItem);
            }
        }
    }

    /**
     * Maps the pending item's content type to a top row index. Favourite types give 1, history
     * types give 2 and anything else gives 0, matching the indexes where buildCategoryList inserts
     * Favorite and History. Example: a TV_SERIES_HISTORY item yields 2, the History row.
     */
    private int getReservedCategory(RecentVodPendingItem pendingItem) {
        if (pendingItem == null) return 0;

        PreviewChannelManager.ChannelType type = PreviewChannelManager.ChannelType.Companion.getChannelTypeById(pendingItem.getContentsType());

        int category;
        Clog.r(TAG, "** getReservedCategory pendingItem: " + pendingItem);
        switch (type) {
            case VOD_FAV:
            case TV_SERIES_FAV:
                category = 1;
                break;
            case VOD_HISTORY:
            case TV_SERIES_HISTORY:
                category = 2;
                break;
            default:
                category = 0;
                break;
        }

        return category;
    }

    /**
     * Registers as a VodManager listener, chooses movie or series mode, finds the views, creates
     * the top fragment and starts the group load with the spinner showing. It also listens for
     * server refreshes. onInitialized calls it, and onStart calls it again under its rebuild
     * condition.
     */
    private void init(int targetCategory) {

        VodManager.get().addVodDataListener(this);

        mInstance = this;

        Bundle extras;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        } else {
            extras = null;
        }

        if (extras != null) {
            RecentVodPendingItem pendingItem = extras.getParcelable("solvinia.intent.extra.EXTRA_RECENT_VOD_PENDING_ITEM");
            // A pending item with a valid content type sets the mode from its channel type;
            // otherwise the plain intent extra does. Without extras, the mode keeps its current
            // value.
            if (pendingItem != null
                    && pendingItem.getContentsType() != -1) {
                PreviewChannelManager.ChannelType type = PreviewChannelManager.Companion.fromInt(pendingItem.getContentsType());
                mIsTvSeriesMode = type.equals(PreviewChannelManager.ChannelType.TV_SERIES_FAV) || type.equals(PreviewChannelManager.ChannelType.TV_SERIES_HISTORY);
            } else {
                mIsTvSeriesMode = extras.getBoolean("param_is_tvseries", false);
            }
        }

        // Reset before loading so that only the session recorded by the new request is accepted.
        mLastSession = -1;

        // Views must be found before the top fragment is created and before any focus search runs.
        initUI();
        initFragment(targetCategory);

        showLoading();
        // The spinner is shown first, so it is visible while groups load.
        loadVodGroupData();

        ConnectionsManager.getInstance().registerRefreshListener(mOnRefreshListener);
    }

    /**
     * True once both the top list and the content list fragments exist. The group and favourite
     * key handlers do nothing until then.
     */
    private boolean isInitialized() {
        return mTopVodGroupListFragment != null
                && mVodContentListFragment != null;
    }

    @Override
    protected void onStart() {
        Clog.r(TAG, "onStart");
        super.onStart();

        Log.d(TAG, "onStart - isDirty: " + isDirty + " isInitialized: " + isInitialized());
        // On a later start, init runs again when the top list exists but no content fragment has
        // been made yet. The top fragment's reserved row is kept as the starting row.
        if (isDirty == false && isInitialized() == false && mTopVodGroupListFragment != null) {
            init(mTopVodGroupListFragment.getReservedCategory());
        }
        isDirty = false;
    }

    @Override
    protected void onResume() {
        Clog.r(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Clog.r(TAG, "onPause");
        super.onPause();

        // Dropping all messages also cancels a debounced group load or a queued next page that is
        // still waiting.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        Clog.r(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Clog.r(TAG, "onDestroy");

        hideLoading();
        // Cancels an unfinished category build before the activity goes away.
        if (mCategoryBuildTask != null &&
                mCategoryBuildTask.getStatus() != AsyncTask.Status.FINISHED) {
            mCategoryBuildTask.cancel(true);
            mCategoryBuildTask = null;
        }
        // Dismisses a PIN dialog that is still showing before the activity ends.
        if (mPinDialogFragment != null && mPinDialogFragment.getShowsDialog()) {
            mPinDialogFragment.dismiss();
            mPinDialogFragment = null;
        }
        // Stops VodManager and refresh callbacks and clears the group list and session state.
        VodManager.get().removeVodDataListener(this);
        mTopVodGroupList = null;
        mLastSession = -1;
        ConnectionsManager.getInstance().unregisterRefreshListener(mOnRefreshListener);
        if (viewModeAnimator != null) {
            viewModeAnimator.cancel();
            viewModeAnimator = null;
        }
        super.onDestroy();
    }

    @Override
    protected int getBaseLayoutId() {
        return R.layout.activity_vod_list;
    }

    @Override
    public void onBackPressed() {
        Clog.r(TAG, "onBackPressed");
        hideLoading();
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Clog.r(TAG, "onNewIntent");
        // A 'recreate' extra restarts this activity in the requested mode.
        if (intent != null && intent.getBooleanExtra("recreate", false) == true) {
            final boolean isTvSeries = intent
                    .getBooleanExtra("param_is_tvseries", false);

            // The current instance finishes and a new one starts in the requested mode, so the new
            // screen starts from fresh state.
            finish();
            MolUtils.startVodListActivity(this, isTvSeries);
        } else {
            super.onNewIntent(intent);
        }
    }

    /**
     * Consumes every scroll motion event so none reaches the grids; all other actions pass
     * through.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        Clog.r(TAG, "dispatchGenericMotionEvent event action = " + ev.getAction());

        switch (ev.getAction()) {
            case MotionEvent.ACTION_SCROLL:
                return true;
        }

        return super.dispatchGenericMotionEvent(ev);
    }

    /**
     * Gives the content fragment the first chance at every key, then handles remote keys on down
     * and up. Page and channel keys move the top list by four rows. The live/vod and green/F11
     * keys switch mode on a long press, and the live/vod and red/F10 keys open live TV. Back from
     * the content grid slides back to the groups. Unhandled keys go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Clog.d(TAG, "dispatchKeyEvent keycode:" + KeyEvent.keyCodeToString(event.getKeyCode()));
        if (mVodContentListFragment != null && mVodContentListFragment instanceof IDispatchKeyEvent) {
            // A true result means the fragment has fully handled the key.
            boolean isConsumed = mVodContentListFragment.dispatchKeyEvent(event);
            if (isConsumed) {
                return true;
            }
        }

        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                // Play/pause is consumed on both down and up, so it has no effect on this screen.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return true;

                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    // A short press pages on release. After a long press, paging already happened
                    // on the repeats, so the release only resets the counter.
                    if (mLongKey == -1) {
                        vodGroupPageDown();
                    }
                    mLongKey = -1;
                    return true;

                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_PAGE_UP:
                    if (mLongKey == -1) {
                        vodGroupPageUp();
                    }
                    mLongKey = -1;
                    return true;

                case KeyEvent.KEYCODE_MENU:
                    // Menu opens the main menu dialog on release.
                    DialogUtils.showMainMenuDialog(getSupportFragmentManager());
                    return true;

                case KeyEvent.KEYCODE_BACK:
                    // In content mode, Back first moves the selection to the first item of its row
                    // of 8, then slides back to the groups instead of leaving. Example: selected
                    // position 19 gives 19 / 8 * 8 = 16.
                    if(mViewMode == VIEW_MODE_CONTENT_LIST) {
                        BaseGridView gridView = mVodContentListFragment.getGridView();
                        if (gridView != null) {
                            try {
                                int selectedPosition = gridView.getSelectedPosition();
                                Clog.r(TAG, "KEYCODE_BACK selectedPosition:" + selectedPosition);
                                int lineFirstIndex = selectedPosition / 8 * 8;
                                Clog.r(TAG, "KEYCODE_BACK lineFirstIndex:" + lineFirstIndex);
                                gridView.setSelectedPosition(lineFirstIndex);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            changeViewMode(VIEW_MODE_GROUP_LIST);
                        }
                        // Consumed even when the grid is null, in which case the mode stays
                        // unchanged.
                        return true;
                    }
                    // In group mode, Back goes on to the default dispatch.
                    break;
                case KEYCODE_LIVEVOD2:
                    // The first release after a launch with the ignore flag, or the release after
                    // a long press, is swallowed. Only a plain short press opens live TV.
                    if (mIgnoreLiveVodUpKey) {
                        Clog.r(TAG, "KEYCODE_LIVEVOD2 ignore");
                        mIgnoreLiveVodUpKey = false;
                        return true;
                    }
                    if (mIsLongKey) {
                        mIsLongKey = false;
                        return true;
                    }
                    MolUtils.startLiveActivity(this, 0);
                    return true;
                case KeyEvent.KEYCODE_PROG_RED:
                case KeyEvent.KEYCODE_F10:
                    // The red key acts only with the function modifier pressed; F10 acts alone.
                    // Otherwise the event goes on to default dispatch.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_F10 || event.isFunctionPressed()) {
                        MolUtils.startLiveActivity(this, 0);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_GREEN:
                case KeyEvent.KEYCODE_F11:
                    // Green and F11 are always consumed on release. A short press does nothing
                    // beyond clearing the long-press flag.
                    if (mIsLongKey) {
                        mIsLongKey = false;
                    }
                    return true;
            }
        } else if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KEYCODE_LIVEVOD2:
                    // Holding the live/vod key relaunches this list in the other mode, and
                    // mIsLongKey turns the following release into a no-op. Ordinary down events of
                    // this key are consumed as well.
                    if (event.isLongPress()) {
                        mIsLongKey = true;
                        finish();
                        MolUtils.startVodListActivity(this, !mIsTvSeriesMode, true);
                    }
                    return true;
                case KeyEvent.KEYCODE_F11:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    // F11 alone, or green with the function modifier, held long, switches mode the
                    // same way as the live/vod key.
                    if (event.isLongPress() && (event.getKeyCode() == KeyEvent.KEYCODE_F11 || event.isFunctionPressed())) {
                        mIsLongKey = true;
                        finish();
                        MolUtils.startVodListActivity(this, !mIsTvSeriesMode, true);
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    // Trace: the long-press event sets the counter to 0 and then to 1, so no page.
                    // The next repeat makes it 2 and pages, 3 does not, 4 pages. Before any long
                    // press the counter is -1, so the down event falls through and the short press
                    // is handled on release.
                    if (event.isLongPress()) {
                        mLongKey = 0;
                    }
                    Clog.r(TAG, "KEYCODE_CH_UP mLongKey = " + mLongKey);
                    if (mLongKey > -1) {
                        mLongKey += 1;
                        if (mLongKey % 2 == 0) {
                            vodGroupPageDown();
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_PAGE_UP:
                    if (event.isLongPress()) {
                        mLongKey = 0;
                    }
                    Clog.r(TAG, "KEYCODE_CH_UP mLongKey = " + mLongKey);
                    if (mLongKey > -1) {
                        mLongKey += 1;
                        if (mLongKey % 2 == 0) {
                            vodGroupPageUp();
                        }
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Keycode -1 and KEYCODE_11 jump back to the group list, and F4 goes to the Favorite row.
     * Their handlers' result is returned as is, so false means the key is reported unhandled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case -1:
            case KeyEvent.KEYCODE_11:
                return handleGroupKeyEvent(event);
            case KeyEvent.KEYCODE_F4:
                return handleFavoriteKeyEvent(event);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns true only when it starts sliding back to the group list. It does nothing while an
     * animation runs or when the groups are already shown.
     */
    private boolean handleGroupKeyEvent(final KeyEvent event) {
        if (isInitialized() == false) {
            Clog.r(TAG, "group key ignored. cause by initialize not yet");
            return false;
        }
        boolean handled = false;
        if (KeyEvent.ACTION_UP == event.getAction()) {
            if (isChangingViewMode == false
                    && mViewMode != VIEW_MODE_GROUP_LIST) {
                changeViewMode(VIEW_MODE_GROUP_LIST);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Slides back to the groups if needed and selects top row 1, where buildCategoryList inserts
     * Favorite. Either change counts as handled. While an animation runs, the key is ignored.
     */
    private boolean handleFavoriteKeyEvent(final KeyEvent event) {
        if (isInitialized() == false) {
            Clog.r(TAG, "favorite key ignored. cause by initialize not yet");
            return false;
        }
        boolean handled = false;
        if (KeyEvent.ACTION_UP == event.getAction()) {
            if (isChangingViewMode == false) {
                if (mViewMode != VIEW_MODE_GROUP_LIST) {
                    changeViewMode(VIEW_MODE_GROUP_LIST);
                    handled = true;
                }
                if (mTopVodGroupListFragment.getSelectedPosition() != 1) {
                    mTopVodGroupListFragment.setSelectedPosition(1);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Must run before initFragment and before any focus search, because the focus listener and the
     * view-mode code use these views.
     */
    private void initUI() {
        mTopCategoryContainer = (FrameLayout)findViewById(R.id.top_category_container);
        mDepth2CategoryContainer = (FrameLayout)findViewById(R.id.depth2_category_container);
        mContentContainer = (FrameLayout)findViewById(R.id.content_container);
        mBrowseFrame = (BrowseFrameLayout)findViewById(R.id.browse_frame);
        mBrowseFrame.setOnFocusSearchListener(mOnFocusSearchListener);
        mLoadingView = (ProgressBar)findViewById(R.id.list_loading_bar);
        mTitleView = (TextView)findViewById(R.id.content_title);
    }

    /**
     * Returns the content title view found in initUI, or null before initUI runs.
     */
    public TextView getTitleView() {
        return mTitleView;
    }

    /**
     * Overrides D-pad focus moves between the three columns. Returning focused keeps focus in
     * place, either because a target grid is missing or because a slide takes over. Returning a
     * view moves focus there, and returning null lets the default search decide. Left from the top
     * list is blocked. Right goes to the content grid or to the subgroup list. The subgroup list
     * leads Right to content and Left back to the top list. Content leads Left back to the groups.
     */
    private final BrowseFrameLayout.OnFocusSearchListener mOnFocusSearchListener =
            new BrowseFrameLayout.OnFocusSearchListener() {

                @Override
                public View onFocusSearch(View focused, int direction) {

                    if (mTopCategoryContainer.getFocusedChild() != null) {
                        if (direction == View.FOCUS_RIGHT) {
                            // A single-group category has no subgroup column, so Right slides
                            // straight to the content grid. If the slide is refused because one is
                            // already running, the method falls through to null.
                            if (mLastTopVodGroup != null
                                    && mLastTopVodGroup.getGroupList().size() == 1) {
                                if ((focused.getId() == R.id.menu_container)
                                        || (mTopVodGroupListFragment.getGridView() != null
                                        && mTopVodGroupListFragment.getGridView().getFocusedChild() != null)) {
                                    if(mVodContentListFragment.getGridView()==null) {
                                        return focused;
                                    } else if(changeViewMode(VIEW_MODE_CONTENT_LIST)){
                                        return focused;
                                    }
                                }
                            } else {
                                if ((focused.getId() == R.id.menu_container)
                                        || (mTopVodGroupListFragment.getGridView() != null
                                        && mTopVodGroupListFragment.getGridView().getFocusedChild() != null)) {
                                    // With no subgroup fragment yet, null is returned and the
                                    // default search runs.
                                    if (mDepth2VodGroupListFragment != null) {
                                        if(mDepth2VodGroupListFragment.getGridView()==null) {
                                            return focused;
                                        } else {
                                            return mDepth2VodGroupListFragment.getGridView();
                                        }
                                    }
                                }
                            }
                        } else if (direction == View.FOCUS_LEFT) {
                            // The top list is the leftmost column, so Left keeps focus where it
                            // is.
                            return focused;
                        } else if (direction == View.FOCUS_DOWN) {
                            // Down from the menu entry moves into the top category grid.
                            if ((focused.getId() == R.id.menu_container)) {
                                if (mTopVodGroupListFragment.getGridView() != null) {
                                    return mTopVodGroupListFragment.getGridView();
                                }
                            }
                        }
                    } else if (mDepth2CategoryContainer.getFocusedChild() != null) {
                        if (direction == View.FOCUS_RIGHT) {
                            if(mVodContentListFragment.getGridView()==null) {
                                return focused;
                            } else {
                                // The subgroup column is hidden before sliding. It comes back only
                                // when handleCompleteViewMode returns to groups with a multi-group
                                // category selected.
                                mDepth2CategoryContainer.setVisibility(View.GONE);
                                if(changeViewMode(VIEW_MODE_CONTENT_LIST)) {
                                    return focused;
                                }
                            }
                        } else if (direction == View.FOCUS_LEFT) {
                            return mTopVodGroupListFragment.getGridView();
                        }
                    } else if (mContentContainer.getFocusedChild() != null) {
                        if (direction == View.FOCUS_LEFT) {
                            // Left from the search box or from a grid item slides back to the
                            // groups. Left from anywhere else in the content column uses the
                            // default search.
                            if ((focused.getId() == R.id.search_container)
                                    || (mVodContentListFragment != null
                                    && mVodContentListFragment.getGridView() != null
                                    && mVodContentListFragment.getGridView().getFocusedChild() != null)) {
                                if (changeViewMode(VIEW_MODE_GROUP_LIST)) {
                                    return focused;
                                }
                            }
                        }
                    }
                    return null;
                }
            };

    /**
     * The running slide animation. Its end listener clears it, and onDestroy cancels it.
     */
    ObjectAnimator viewModeAnimator = null;

    /**
     * Animates the browse frame's scrollX over 200 ms: to 0 for the group list, or to one
     * group-item width for the content list. It returns false and does nothing while another
     * change is running, and true otherwise. mViewMode and focus change only in
     * handleCompleteViewMode when the animation ends.
     */
    public boolean changeViewMode(final int mode) {
        if (isChangingViewMode) {
            return false;
        }
        isChangingViewMode = true;

        if (mode == VIEW_MODE_GROUP_LIST) {
            viewModeAnimator = ObjectAnimator.ofInt(mBrowseFrame, "scrollX", 0);
        } else if (mode == VIEW_MODE_CONTENT_LIST) {
            viewModeAnimator = ObjectAnimator.ofInt(mBrowseFrame, "scrollX", getResources().getDimensionPixelOffset(R.dimen.vod_group_list_item_width));
        }
        if (viewModeAnimator != null) {
            viewModeAnimator.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    handleCompleteViewMode(mode);
                    viewModeAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            viewModeAnimator.setDuration(200);
            viewModeAnimator.start();
        }

        return true;
    }


    /**
     * Creates the top category list, connects its select and click listeners and tells it which
     * row to select first. The list has no rows until buildCategoryList supplies them.
     */
    private void initFragment(int targetCategory) {
        mTopVodGroupListFragment = new VodGroupListFragment();
        mTopVodGroupListFragment.setSelectedListener(mTopCategorySelectedListener);
        mTopVodGroupListFragment.setClickedListener(mTopCategoryClickedListener);
        mTopVodGroupListFragment.setReservedCategory(targetCategory);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_category_container, mTopVodGroupListFragment)
                .commit();
    }

    /**
     * Runs when a server refresh starts. It stops VodManager callbacks, removes all three
     * fragments and resets all browsing state to its starting values. refreshEnd then restarts the
     * activity.
     */
    private void refreshStart() {
        Clog.r(TAG, "refreshStart");
        VodManager.get().removeVodDataListener(this);
        if (mDepth2VodGroupListFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mDepth2VodGroupListFragment)
                    .commit();
        }
        if (mVodContentListFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mVodContentListFragment)
                    .commit();
        }
        if (mTopVodGroupListFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mTopVodGroupListFragment)
                    .commit();
        }

        mTopVodGroupListFragment = null;
        mDepth2VodGroupListFragment = null;
        mVodContentListFragment = null;
        mViewMode = VIEW_MODE_GROUP_LIST;
        mTopVodGroupList = null;
        mLastTopVodGroup = null;
        mLastDepth2VodGroup = null;
        mRequestVodPageNumber = 0;
        mVodList = new ArrayList<>();
        isChangingViewMode = false;
        isSuccessAdultCertification = false;
        mLastSession = -1;
    }

    /**
     * Restarts in the same movie or series mode so the new instance loads the refreshed data.
     */
    private void refreshEnd() {
        Clog.r(TAG, "refreshEnd");
        finish();
        MolUtils.startVodListActivity(this, mIsTvSeriesMode);
    }

    /**
     * Adds the local Favorite and History categories at rows 1 and 2 unless top groups with those
     * ids are already present. It then hands the row labels to the top list fragment. Callers use
     * it only with a non-empty list, since add(1, ...) would throw on an empty one.
     */
    private void buildCategoryList() {
        boolean isFavoriteGroupExist = false;
        boolean isHistoryGroupExist = false;
        for (VodTopGroup toptgroup : mTopVodGroupList) {
            if (toptgroup.getId() == "VOD_FAVORITE_GROUP") {
                isFavoriteGroupExist = true;
            }
            if (toptgroup.getId() == "VOD_HISTORY_GROUP") {
                isHistoryGroupExist = true;
            }
        }

        if (!isFavoriteGroupExist) {
            String favorite = getString(R.string.favorite);

            VodGroup favoriteGroup = new VodGroup();
            favoriteGroup.setId("VOD_FAVORITE_GROUP");
            favoriteGroup.setTitle("Favorite");
            favoriteGroup.setDisplayName(favorite);

            // The inner group's id is what loadPageData matches to serve favourites from local
            // data instead of the server.
            VodTopGroup favoriteTopGroup = new VodTopGroup(-1,"Favorite", favorite, favoriteGroup);
            favoriteTopGroup.setId("VOD_FAVORITE_GROUP");
            mTopVodGroupList.add(1, favoriteTopGroup);
        } else {
            Clog.r(TAG, "Already Favorite group Added ");
        }

        if (!isHistoryGroupExist) {
            String history = getString(R.string.history);

            VodGroup historyGroup = new VodGroup();
            historyGroup.setId("VOD_HISTORY_GROUP");
            historyGroup.setTitle("History");
            historyGroup.setDisplayName(history);

            VodTopGroup historyTopGroup = new VodTopGroup(-1,"History",history, historyGroup);
            historyTopGroup.setId("VOD_HISTORY_GROUP");
            // Inserted after Favorite, so it lands at row 2, which matches getReservedCategory's
            // history index.
            mTopVodGroupList.add(2, historyTopGroup);
        } else {
            Clog.r(TAG, "Already History group Added ");
        }

        mTopVodGroupListFragment.setCategoryList(buildTopCategoryList(mTopVodGroupList));
    }

    /**
     * Values held in mViewMode and passed to changeViewMode and to the content fragment's
     * onViewModeChanged.
     */
    private static final int VIEW_MODE_GROUP_LIST   = 0;
    private static final int VIEW_MODE_CONTENT_LIST = 1;

    /**
     * Holds the activity through a weak reference so queued messages do not keep it reachable.
     * Each message code is dispatched to the activity method that handles it, on the thread the
     * handler was created on.
     */
    private static class UiHandler extends Handler {
        WeakReference<VodListActivity> weakActivity;

        UiHandler(VodListActivity activity) {
            weakActivity = new WeakReference<VodListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_VOD_GROUP_SELECT:
                    weakActivity.get().handleVodGroupSelect(msg.obj);
                    break;
                case MESSAGE_LIST_FAIL:
                    weakActivity.get().handleVodListFail((VodResData)msg.obj,msg.arg1);
                    break;
                case MESSAGE_UPDATE_GROUP:
                    weakActivity.get().handleGroupSuccess((VodResData)msg.obj);
                    break;
                case MESSAGE_FAIL_GROUP:
                    weakActivity.get().handleGroupFail((VodResData)msg.obj,msg.arg1);
                    break;
                case MESSAGE_PAGE_SCROLL:
                    weakActivity.get().loadPageData((String)msg.obj, msg.arg1);
                    break;
                case MESSAGE_UPDATE_VOD_PAGE:
                    weakActivity.get().handleUpdateVodPage((VodResData)msg.obj);
                    break;
                case MESSAGE_UPDATE_LIST_MODE:
                    weakActivity.get().updateViewMode((Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case MESSAGE_COMPLETE_LIST_MODE:
                    weakActivity.get().handleCompleteViewMode(msg.arg1);
                    break;
                case MESSAGE_INIT_STATE_CHANGED:
                    weakActivity.get().handleVodInitStateChanged(msg.arg1, msg.arg2);
                    break;
                case MESSAGE_REFRESH_START:
                    weakActivity.get().refreshStart();
                    break;
                case MESSAGE_REFRESH_END:
                    weakActivity.get().refreshEnd();
                    break;
            }
        }
    }

    /**
     * Slides by layout margins instead of scroll: the top column is pushed left by maxValue -
     * value and the content column starts at value. Example: max 300 and value 100 give a top
     * margin of -200 and a content margin of 100.
     */
    private void updateViewMode(int mode, int maxValue, int value) {
        Clog.r(TAG, "updateViewMode mode:" + mode + ", max value:" + maxValue + ", value:" + value);
        FrameLayout.LayoutParams categoryParams = (FrameLayout.LayoutParams) mTopCategoryContainer.getLayoutParams();
        categoryParams.leftMargin = -(maxValue - value);
        mTopCategoryContainer.setLayoutParams(categoryParams);

        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)mContentContainer.getLayoutParams();
        contentParams.leftMargin = value;
        mContentContainer.setLayoutParams(contentParams);

        // Margins take effect only after a new layout pass.
        mBrowseFrame.requestLayout();
    }

    /**
     * Runs on each change of the top-row selection. A category with one group gets a fresh content
     * fragment for that group at once, plus a delayed load. A category with several groups gets
     * its subgroup column built, or only shown and focused again if it is the same category as
     * before. Exceptions are printed and swallowed so that a bad index cannot crash selection.
     */
    private OnItemViewSelectedListener mTopCategorySelectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            Clog.d(TAG, "top category onItemSelected item = " + item);
            try {
                int position = mTopVodGroupListFragment.getSelectedPosition();
                Clog.d(TAG, "top category position " + position);
                // Any new top-row selection withdraws the previous PIN success.
                isSuccessAdultCertification = false;
                if (position != -1) {
                    VodTopGroup topGroup = mTopVodGroupList.get(position);
                    // The subgroup column is hidden first; only the multi-group branches show it
                    // again.
                    hideDepth2VodGroupListFragment();

                    ArrayList<VodGroup> groupList = topGroup.getGroupList();

                    if (groupList != null && groupList.size() == 1) {
                        // Reselecting the same single-group category keeps the current content and
                        // skips reloading.
                        if (mLastTopVodGroup != null && mLastTopVodGroup.equals(topGroup)) {
                            return;
                        }
                        VodGroup group = groupList.get(0);

                        // The content fragment is created with a null top group, which marks a
                        // category without subgroups.
                        mDepth2VodGroupListFragment = null;
                        mLastDepth2VodGroup = group;

                        replaceVodContentListFragment(null, mLastDepth2VodGroup);

                        // Clears collected items and the page number before the new group's first
                        // page.
                        initContentFragmentData();

                        // Loading is debounced. Any pending MESSAGE_VOD_GROUP_SELECT is removed
                        // before the new one is queued, so fast scrolling
                        // only loads the group where the selection rests. Adult titles wait 1000
                        // ms instead of 500 ms.
                        if (mHandler.hasMessages(MESSAGE_VOD_GROUP_SELECT)) {
                            mHandler.removeMessages(MESSAGE_VOD_GROUP_SELECT);
                        }
                        Message msg = mHandler.obtainMessage();
                        msg.what = MESSAGE_VOD_GROUP_SELECT;
                        msg.obj = group;

                        int cancelTime = 500;
                        if (VodManager.isAdult(group.getTitle())) {
                            cancelTime = 1000;
                        }
                        Clog.d(TAG, "onItemSelected cancel time:" + cancelTime);
                        mHandler.sendMessageDelayed(msg, cancelTime);
                    } else if (groupList != null && groupList.size() > 1) {
                        // Returning to the same multi-group category shows the existing subgroup
                        // column instead of rebuilding it.
                        if (mLastTopVodGroup != null && mLastTopVodGroup.equals(topGroup)) {
                            showDepth2VodGroupListFragment();
                            return;
                        }
                        replaceDepth2VodGroupListFragment(topGroup);
                    }

                    // Recorded last, so the equality checks above compare against the previous
                    // category.
                    mLastTopVodGroup = topGroup;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles OK on a top row. For a single-group category it checks the adult PIN if needed, then
     * slides to the content grid when the top list has focus and the content grid exists. For a
     * multi-group category it moves focus into the subgroup list.
     */
    private OnItemViewClickedListener mTopCategoryClickedListener = new OnItemViewClickedListener() {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            Clog.d(TAG, "top category onItemClicked item = " + item);
            int position = mTopVodGroupListFragment.getSelectedPosition();
            Clog.d(TAG, "top category position " + position);
            if (position != -1) {
                VodTopGroup topGroup = mTopVodGroupList.get(position);
                if (topGroup != null && topGroup.getGroupList().size() == 1) {
                    boolean ok = false;

                    ArrayList<VodGroup> groupList = topGroup.getGroupList();
                    final VodGroup vodGroup = groupList.get(0);
                    if (vodGroup != null && VodManager.isAdult(vodGroup.getTitle())) {
                        // No PIN is asked when it already matched for this selection or when the
                        // adult PIN is turned off in the preferences.
                        if (isSuccessAdultCertification || PrefManager.isAdultPinEnabled() == false) {
                            Clog.r(TAG, "pin code ask ignored. cause by pin code restricted by user");
                            ok = true;
                        } else {
                            hideLoading();
                            // On a correct PIN, page 1 is loaded directly; no slide to content is
                            // started from this path.
                            showPinCode(new PinDialogFragment.OnPinDismissListener() {
                                @Override
                                public void onDismiss(boolean matched) {
                                    if (matched) {
                                        isSuccessAdultCertification = true;
                                        loadPageData(vodGroup.getId(), 1);
                                    } else {
                                        isSuccessAdultCertification = false;
                                    }
                                }
                            });
                        }
                    } else {
                        ok = true;
                    }

                    if (ok) {
                        if (mTopVodGroupListFragment.getGridView() != null
                                && mTopVodGroupListFragment.getGridView().getFocusedChild() != null) {
                            if (mVodContentListFragment.getGridView() != null) {
                                changeViewMode(VIEW_MODE_CONTENT_LIST);
                            }
                        }
                    }
                } else {
                    // For a multi-group category, OK moves focus into the subgroup list instead of
                    // sliding.
                    if (mDepth2VodGroupListFragment.getGridView() != null) {
                        mDepth2VodGroupListFragment.getGridView().requestFocus();
                    }
                }
            }
        }
    };

    /**
     * Uses the same delayed load as the top list, but with a fixed 500 ms and no longer adult
     * delay, and reselecting the current subgroup is ignored. The position indexes into
     * mLastTopVodGroup's group list, which is the list the subgroup fragment was built from.
     */
    private OnItemViewSelectedListener mDepth2CategorySelectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            Clog.d(TAG, "depth2 category onItemSelected item = " + item);

            try {
                int position = mDepth2VodGroupListFragment.getSelectedPosition();

                Clog.d(TAG, "depth2 category position " + position);
                isSuccessAdultCertification = false;
                if (position != -1) {
                    VodGroup group = mLastTopVodGroup.getGroupList().get(position);

                    if (mLastDepth2VodGroup != null && mLastDepth2VodGroup.equals(group)) {
                        return;
                    }

                    replaceVodContentListFragment(mLastTopVodGroup, group);

                    initContentFragmentData();

                    if (mHandler.hasMessages(MESSAGE_VOD_GROUP_SELECT)) {
                        mHandler.removeMessages(MESSAGE_VOD_GROUP_SELECT);
                    }
                    Message msg = mHandler.obtainMessage();
                    msg.what = MESSAGE_VOD_GROUP_SELECT;
                    msg.obj = group;

                    int cancelTime = 500;
                    mHandler.sendMessageDelayed(msg, cancelTime);

                    // Recorded so that handleUpdateVodPage accepts results for this subgroup only.
                    mLastDepth2VodGroup = group;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles OK on a subgroup with the same PIN rule as the top list. When allowed and the
     * subgroup list has focus, it hides the subgroup column and slides to the content grid.
     */
    private OnItemViewClickedListener mDepth2CategoryClickedListener = new OnItemViewClickedListener() {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            Clog.d(TAG, "category onItemClicked item = " + item);
            int position = mDepth2VodGroupListFragment.getSelectedPosition();
            Clog.d(TAG, "category position " + position);
            if (position != -1) {
                VodGroup vodGroup = mLastTopVodGroup.getGroupList().get(position);
                boolean ok = false;
                if (vodGroup != null && VodManager.isAdult(vodGroup.getTitle())) {
                    if (isSuccessAdultCertification || PrefManager.isAdultPinEnabled() == false) {
                        Clog.r(TAG, "pin code ask ignored. cause by pin code restricted by user");
                        ok = true;
                    } else {
                        hideLoading();
                        showPinCode(new PinDialogFragment.OnPinDismissListener() {
                            @Override
                            public void onDismiss(boolean matched) {
                                if (matched) {
                                    isSuccessAdultCertification = true;
                                    loadPageData(vodGroup.getId(), 1);
                                } else {
                                    isSuccessAdultCertification = false;
                                }
                            }
                        });
                    }
                } else {
                    ok = true;
                }

                if (ok) {
                    if (mDepth2VodGroupListFragment.getGridView() != null
                            && mDepth2VodGroupListFragment.getGridView().getFocusedChild() != null) {
                        if (mVodContentListFragment.getGridView() != null) {
                            hideDepth2VodGroupListFragment();
                            changeViewMode(VIEW_MODE_CONTENT_LIST);
                        }
                    }
                }
            }
        }
    };

    /**
     * Starts the category load. Server type 0 sends a session request and waits for the listener
     * callbacks. For other server types it reads VodManager's loading state: once loaded, the held
     * lists are replayed as a GROUP result after 500 ms. States -1 and 1, or an empty held list,
     * ask VodManager to reload. Other states wait for onChangedVodInitState.
     */
    private void loadVodGroupData() {
        Clog.r(TAG, "loadVodGroupData");

        if (!ConnectionsManager.getInstance().isServerConnected()) {
            Clog.e(TAG, "loadVodGroupData not connected");
            Toast.makeText(this, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final int connectedServerType = ConnectionsManager.getInstance().getServerType();
        if (connectedServerType == 0) {
            mLastSession = VodManager.get().requestVodGroups(mIsTvSeriesMode);
            // -1 from requestVodGroups means no request was made, so the screen closes with a
            // toast.
            if (mLastSession == -1) {
                Clog.e(TAG, "loadVodGroupData invalid session"
                        + " - connected server: " + ConnectionsManager.getInstance().connectedServerToString());
                Toast.makeText(VodListActivity.this, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            final int state = VodManager.get().getVodInitLoadingtState();
            Clog.r(TAG, "loadVodGroupData state = " + VodConstants.parseVodLoadStateToString(state));

            boolean loadCompleted = false;

            switch (state) {
                case -1:
                case 1:
                    Clog.e(TAG, "run refresh Vod list. but this case must not be occurred");
                    // States -1 and 1 ask VodManager to reload its lists instead of using them.
                    VodManager.get().refreshVodList();
                    break;
                case 100:
                    loadCompleted = true;
                    break;
                default:
                    // Example: server type 1 in movie mode at state 14 counts as loaded before
                    // state 100, while in series mode the same state still waits.
                    if (connectedServerType == 1
                            && mIsTvSeriesMode == false
                            && state > 13) {
                        loadCompleted = true;
                    }
                    break;
            }

            if (loadCompleted) {
                ArrayList<VodGroup> groupList;
                if (mIsTvSeriesMode) {
                    groupList = VodManager.get().getTvSeriesGroupList();
                } else {
                    groupList = VodManager.get().getVodGroupList();
                }

                if (groupList != null && groupList.size() != 0) {
                    // The listener is removed before the held list is replayed, so later
                    // VodManager notifications no longer reach this screen.
                    VodManager.get().removeVodDataListener(this);

                    final ArrayList<VodGroup> finalGroupList = groupList;
                    // The built GROUP result carries mLastSession so it passes the session check
                    // in onVodRequestSuccess, which posts it to the handler like any other result.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VodResData resData = new VodResData();
                            resData.setVodDataReqType(VodDataReqType.GROUP);
                            resData.setTvSeries(mIsTvSeriesMode);
                            resData.setDataList(finalGroupList);
                            resData.setSession(mLastSession);
                            onVodRequestSuccess(resData);
                        }
                    }, 500);
                } else {
                    // An empty held list is treated like an unfinished load and triggers a reload.
                    VodManager.get().refreshVodList();
                }
            }
        }
    }

    /**
     * Loads a page without a filter; used after PIN checks and for follow-up pages.
     */
    private void loadPageData(final String groupId, int pageNumber) {
        loadPageData(groupId, pageNumber, null);
    }

    /**
     * Shows the spinner, records the page number and produces a LIST result for the group.
     * Favorite and History are built from VodManager's local lists on the calling thread. Stalker
     * servers get a session request. Other servers build the list from VodManager's ids on a new
     * worker thread. The local paths call onVodRequestSuccess with the current session, and that
     * method hands the result to the main thread.
     */
    private void loadPageData(final String groupId, int pageNumber, VodFilterData filter) {
        if (ConnectionsManager.getInstance().isServerConnected() == false) {
            Clog.e(TAG,"loadPageData not connected");
            Toast.makeText(VodListActivity.this, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Clog.r(TAG, "loadPageData groupId = " + groupId);
        Clog.r(TAG, "loadPageData pageNumber = " + pageNumber);
        showLoading();
        mRequestVodPageNumber = pageNumber;
        if (groupId.equals("VOD_FAVORITE_GROUP")) {
            VodResData reqData = new VodResData();
            reqData.setVodDataReqType(VodDataReqType.LIST);
            reqData.setGroupId(groupId);
            reqData.setDataList(VodManager.get().getFavVodIdList(mIsTvSeriesMode, null, filter));
            // Total and page size are both the list size, so favourites form a single page.
            // Example: 37 items give 37 / 37 = 1 page in handleUpdateVodPage, and an empty list
            // gives 0 pages.
            reqData.setTotalCnt(reqData.getDataList() != null ? reqData.getDataList().size() : 0);
            reqData.setMaxItemCnt(reqData.getTotalCnt());
            reqData.setSession(mLastSession);
            onVodRequestSuccess(reqData);
        } else if (groupId.equals("VOD_HISTORY_GROUP")) {
            VodResData reqData = new VodResData();
            reqData.setVodDataReqType(VodDataReqType.LIST);
            reqData.setGroupId(groupId);
            reqData.setDataList(VodManager.get().getHistoryVodIdList(mIsTvSeriesMode, null));
            reqData.setTotalCnt(reqData.getDataList() != null ? reqData.getDataList().size() : 0);
            reqData.setMaxItemCnt(reqData.getTotalCnt());
            reqData.setSession(mLastSession);
            onVodRequestSuccess(reqData);
        } else if (ConnectionsManager.getInstance().isStalker()) {
            // Replaces the session, so results carrying an earlier session are dropped from then
            // on.
            mLastSession = VodManager.get().requestVodList(groupId, pageNumber, mIsTvSeriesMode, "*");
        } else {
            // The id list is built off the main thread; the result still reaches the UI only
            // through the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VodResData reqData = new VodResData();
                    reqData.setVodDataReqType(VodDataReqType.LIST);
                    reqData.setGroupId(groupId);
                    reqData.setDataList(VodManager.get().getVodIdList(groupId, mIsTvSeriesMode, null, filter));
                    reqData.setTotalCnt(reqData.getDataList() == null ? 0 : reqData.getDataList().size());
                    reqData.setMaxItemCnt(reqData.getTotalCnt());
                    reqData.setSession(mLastSession);
                    onVodRequestSuccess(reqData);
                }
            }).start();
        }
    }

    /**
     * Reloads page 1 of the current subgroup with the chosen filter. It also stores the filter as
     * VodManager's latest filter, which non-adult group loads and new Xtream content fragments
     * reuse.
     */
    public void onFilterSelected(VodFilterData filter) {
        Log.d(TAG, "onFilterSelected: " + filter);
        loadPageData(mLastDepth2VodGroup.getId(),1, filter);
        VodManager.get().setLatestFilter(filter);
    }

    /**
     * Creates a new content fragment for the group and swaps it into the content column. Its
     * arguments carry the mode, the owning top group (null for single-group categories) and, on
     * Xtream servers, the latest filter. The field then points at the new fragment, so the key and
     * focus code use it from then on.
     */
    private void replaceVodContentListFragment(VodTopGroup topGroup, VodGroup group) {
        mVodContentListFragment = new VodContentListFragment();
        Bundle args = new Bundle();
        args.putBoolean("param_is_tvseries", mIsTvSeriesMode);
        args.putParcelable("param_vod_top_group", topGroup);
        args.putParcelable("param_vod_group", group);
        if (ConnectionsManager.getInstance().isXtreamCode()) {
            args.putParcelable("param_latest_filter", VodManager.get().getLatestFilter());
        }
        mVodContentListFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, mVodContentListFragment)
                .commit();
    }

    /**
     * Shows the subgroup column and fills it with a new fragment listing the category's groups by
     * display name. Row positions equal indexes in topGroup's group list.
     */
    private void replaceDepth2VodGroupListFragment(VodTopGroup topGroup) {
        mDepth2CategoryContainer.setVisibility(View.VISIBLE);
        mDepth2VodGroupListFragment = new VodDepth2GroupListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("category", buildCategoryList(topGroup.getGroupList()));
        mDepth2VodGroupListFragment.setArguments(args);
        mDepth2VodGroupListFragment.setSelectedListener(mDepth2CategorySelectedListener);
        mDepth2VodGroupListFragment.setClickedListener(mDepth2CategoryClickedListener);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.depth2_category_container, mDepth2VodGroupListFragment)
                .commit();
    }

    /**
     * Row ids are list positions, so a selected position maps back to the group list by index.
     * Null or empty input gives an empty list.
     */
    private ArrayList<CategoryListData> buildCategoryList(ArrayList<VodGroup> groupList) {
        ArrayList<CategoryListData> list = new ArrayList<>();
        if (groupList != null) {
            int size = groupList.size();
            if (size > 0) {
                for (int i = 0; i < groupList.size(); i++) {
                    VodGroup group = groupList.get(i);
                    CategoryListData data = new CategoryListData();
                    data.setId(i);
                    data.setTitle(group.getDisplayName());
                    list.add(data);
                }
            }
        }
        return list;
    }

    /**
     * A single-group category is labelled with its group's display name, and a multi-group one
     * with its own name after a "+ " prefix. Example: a top group named Movies holding 3 groups
     * shows as "+ Movies". Each top group's group list must be non-null here.
     */
    private ArrayList<CategoryListData> buildTopCategoryList(ArrayList<VodTopGroup> groupList) {
        ArrayList<CategoryListData> list = new ArrayList<CategoryListData>();
        if (groupList != null) {
            int size = groupList.size();
            if (size > 0) {
                for (int i = 0; i < groupList.size(); i++) {
                    VodTopGroup group = groupList.get(i);
                    CategoryListData data = new CategoryListData();
                    data.setId(i);
                    if (group.getGroupList().size() == 1) {
                        data.setTitle(group.getGroupList().get(0).getDisplayName());
                    } else {
                        data.setTitle("+ " + group.getDisplayName());
                    }
                    list.add(data);
                }
            }
        }

        return list;
    }

    /**
     * Only hides the column; the subgroup fragment and its selection stay in place.
     */
    private void hideDepth2VodGroupListFragment() {
        mDepth2CategoryContainer.setVisibility(View.GONE);
    }

    /**
     * Requires the subgroup fragment and its grid to exist. It shows the column and moves focus
     * into it.
     */
    private void showDepth2VodGroupListFragment() {
        mDepth2CategoryContainer.setVisibility(View.VISIBLE);
        mDepth2VodGroupListFragment.getGridView().requestFocus();
    }

    public void showLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts item collection over. It is called when the group changes and after each page is
     * shown, found empty or fails.
     */
    private void initContentFragmentData() {
        mVodList = new ArrayList<>();
        mRequestVodPageNumber = 0;
    }

    /**
     * Applies a LIST result on the main thread, dropping results for any group other than the
     * current subgroup. An empty result either moves on to the next page or, on page 1, shows an
     * empty grid. Stalker results are collected and page 1 requests page 2 at once, while other
     * servers replace the list. The items are then pushed to the content fragment and the page
     * state is reset.
     */
    private void handleUpdateVodPage(VodResData resData) {
        Clog.r(TAG, "handleUpdateVodPage resData = " + resData);
        if (resData == null) {
            return;
        }
        final String groupId = resData.getGroupId();
        final String lastVodGroupId = (mLastDepth2VodGroup != null) ? mLastDepth2VodGroup.getId() : null;
        Clog.r(TAG, "handleUpdateVodPage groupId = " + groupId);
        Clog.r(TAG, "handleUpdateVodPage lastVodGroupId = " + lastVodGroupId);

        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(lastVodGroupId) || groupId.equals(lastVodGroupId) == false) {
            return;
        }
        final int totalItemCnt = resData.getTotalCnt();
        final int maxPageItemCnt = resData.getMaxItemCnt();
        // Ceiling division guarded against zero. Example: 45 items at 20 per page give 2 + 1 = 3
        // pages, 40 items give 2, and a page size of 0 gives 0 pages.
        final int totalPageCnt = (maxPageItemCnt > 0)
                ? (totalItemCnt / maxPageItemCnt) + (totalItemCnt % maxPageItemCnt == 0 ? 0 : 1)
                : 0;

        final int pageNumber = mRequestVodPageNumber;
        Clog.r(TAG, "handleUpdateVodPage totalItemCnt = " + totalItemCnt);
        Clog.r(TAG, "handleUpdateVodPage maxPageItemCnt = " + maxPageItemCnt);
        Clog.r(TAG, "handleUpdateVodPage totalPageCnt = " + totalPageCnt);
        Clog.r(TAG, "handleUpdateVodPage pageNumber = " + pageNumber);
        Clog.r(TAG, "handleUpdateVodPage adult count = " + resData.getAdultCnt());

        if (resData.getDataList() == null || resData.getDataList().size() == 0) {
            Clog.r(TAG, "handleVodPageUpdated but data is empty");

            // An empty page whose adult count equals the page size moves on to the next page if
            // one exists. Example: on page 1 of 3, with 20 adult items out of a page size of 20,
            // page 2 is queued.
            if ((resData.getAdultCnt() > 0) && (maxPageItemCnt > 0)
                    && (resData.getAdultCnt() == maxPageItemCnt)) {
                if (pageNumber < totalPageCnt) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MESSAGE_PAGE_SCROLL;
                    msg.obj = groupId;
                    msg.arg1 = pageNumber + 1;
                    mHandler.sendMessage(msg);
                }
            } else if (mVodContentListFragment != null && pageNumber == 1) {
                mVodList = null;
                mVodContentListFragment.refreshVodContentData(null, 0, 0, pageNumber);
                mVodContentListFragment.hideFilter();
                initContentFragmentData();
                hideLoading();
            }
        } else {
            if (ConnectionsManager.getInstance().isStalker()) {
                // Guards against a null list before appending.
                if (mVodList == null) {
                    mVodList = new ArrayList<>();
                    mVodList.addAll(resData.getDataList());
                } else {
                    mVodList.addAll(mVodList.size(),resData.getDataList());
                }

                Clog.r(TAG, "handleUpdateVodPage mVodList.size() = " + mVodList.size());

                if (!groupId.equals("VOD_FAVORITE_GROUP") && !groupId.equals("VOD_HISTORY_GROUP")) {
                    // On Stalker, pages 1 and 2 are combined. Page 1 queues page 2 and returns
                    // without showing anything, keeping mVodList and the spinner. Example: with 3
                    // pages in total, the result for page 2 shows the items of both pages
                    // together.
                    if (pageNumber == 1 && pageNumber < totalPageCnt) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MESSAGE_PAGE_SCROLL;
                        msg.obj = groupId;
                        msg.arg1 = pageNumber + 1;
                        mHandler.sendMessage(msg);
                        return;
                    }
                }
            } else {
                mVodList = resData.getDataList();
            }

            Clog.r(TAG, "totalItemCnt = " + totalItemCnt);
            Clog.r(TAG, "maxPageItemCnt = " + maxPageItemCnt);
            Clog.r(TAG, "totalPageCnt = " + totalPageCnt);
            Clog.r(TAG, "pageNumber = " + pageNumber);

            // The group is checked again before pushing; the page state is reset either way.
            if (mVodContentListFragment != null && lastVodGroupId != null && groupId.equals(lastVodGroupId)) {
                mVodContentListFragment.refreshVodContentData(mVodList, totalItemCnt, maxPageItemCnt, pageNumber);
            }
            initContentFragmentData();
            hideLoading();
        }
    }


    /**
     * Runs when the selection delay ends. Adult groups hide the spinner and, when the PIN is
     * enabled, load page 1 only on a match. With the PIN disabled they load at once and count as
     * certified. Other groups load page 1 with VodManager's latest filter.
     */
    private void handleVodGroupSelect(Object object) {
        Clog.r(TAG, "handleVodGroupSelect object = " + object);
        if (object != null && object instanceof VodGroup) {
            final VodGroup vodGroup = (VodGroup)object;
            if (VodManager.isAdult(vodGroup.getTitle())) {
                hideLoading();
                if (PrefManager.isAdultPinEnabled()) {
                    showPinCode(new PinDialogFragment.OnPinDismissListener() {
                        @Override
                        public void onDismiss(boolean matched) {
                            if (matched) {
                                isSuccessAdultCertification = true;
                                loadPageData(vodGroup.getId(), 1);
                            } else {
                                isSuccessAdultCertification = false;
                            }
                        }
                    });
                } else {
                    Clog.r(TAG, "pin code ask ignored. cause by pin code restricted by user");
                    isSuccessAdultCertification = true;
                    loadPageData(vodGroup.getId(), 1);
                }
            } else {
                loadPageData(vodGroup.getId(), 1, VodManager.get().getLatestFilter());
            }
        }
    }

    /**
     * Stores the fetched groups in VodManager for the current mode, reads them back and rebuilds
     * mTopVodGroupList from them. It runs on the task's background thread in handleGroupSuccess
     * and on the main thread in handleLoadCompleted.
     */
    public void setVodGroupList(ArrayList<VodGroup> groupList) {
        Clog.r(TAG, "setVodGroupList");
        ArrayList<VodGroup> vodGroupList;
        if (mIsTvSeriesMode) {
            VodManager.get().setTvSeriesGroupList(groupList);
            vodGroupList = VodManager.get().getTvSeriesGroupList();
        } else {
            VodManager.get().setVodGroupList(groupList);
            vodGroupList = VodManager.get().getVodGroupList();
        }

        mTopVodGroupList = convertToVodTopGroup(vodGroupList);
    }

    /**
     * Turns the flat group list into top categories. Hidden groups are skipped, a group titled All
     * in any case is relabelled and placed first, and on Xtream servers groups with no content are
     * dropped. With smart grouping on, groups are merged by the first word of their title in order
     * of first appearance; otherwise each group is its own category. Example: "Action HD" and
     * "Action 4K" become one category Action.
     */
    private ArrayList<VodTopGroup> convertToVodTopGroup(ArrayList<VodGroup> groupList) {
        if (groupList == null || groupList.size() == 0) {
            Clog.r(TAG, "convertToVodTopGroup vod group list:" + groupList);
            return new ArrayList<>();
        }

        // Smart grouping is a settings preference that defaults to off.
        boolean enableSmartGrouping = PrefManager.getInstance().getString("pref_settings_vod_smart_grouping", "off").equals("on");
        Clog.r(TAG, "convertToVodTopGroup enableSmartGrouping:" + enableSmartGrouping);

        VodTopGroup allGroup = null;
        Map<String, VodTopGroup> groupMap = new HashMap<>();
        ArrayList<VodTopGroup> topGoups = new ArrayList<>();

        for (int i = 0; i < groupList.size(); i++) {
            VodGroup group = groupList.get(i);
            if (group.isHidden()) {
                Clog.r(TAG, "convertToVodTopGroup hidden vod group:" + group);
                continue;
            }

            String title = group.getTitle();
            String displayName = group.getDisplayName();
            if (title.toLowerCase().equals("All".toLowerCase())) {
                group.setDisplayName(getString(R.string.all));
                allGroup = new VodTopGroup(0, title, getString(R.string.all), group);
                Clog.r(TAG, "convertToVodTopGroup skip all group: " + allGroup);
            } else {
                if (ConnectionsManager.getInstance().isXtreamCode()) {
                    int groupCount = VodManager.get().getVodContentCount(group.getId(), mIsTvSeriesMode);
                    Clog.r(TAG, "convertToVodTopGroup group vod count:" + groupCount);
                    if (groupCount <= 0) continue;
                }
                if (enableSmartGrouping) {
                    int index = title.indexOf(" ");
                    if (index > -1) {
                        // A title without a space is kept whole as its grouping key.
                        title = title.substring(0, index);
                    }
                    if (groupMap.containsKey(title)) {
                        VodTopGroup topGroup = groupMap.get(title);
                        topGroup.addGroup(group);
                    } else {
                        // The index is the number of categories created so far, so sorting by
                        // index restores the first-appearance order that the HashMap does not
                        // keep.
                        VodTopGroup topGroup = new VodTopGroup(groupMap.size(), title, title, group);
                        groupMap.put(title, topGroup);
                    }
                } else {
                    // The index is the position in the input list, counting skipped hidden groups
                    // too.
                    topGoups.add(new VodTopGroup(i, title, displayName, group));
                }
            }
        }

        if (enableSmartGrouping) {
            Clog.r(TAG, "convertToVodTopGroup group map size:" + groupMap.size());
            if (groupMap.size() > 0) {
                topGoups = sortByGroupValue(groupMap, true);
            }
        }

        // The All group goes in after sorting, so it is always row 0 when present.
        if (allGroup != null) {
            topGoups.add(0, allGroup);
        }

        return topGoups;
    }

    /**
     * Returns the map's categories ordered by index, reversed when ascending is false. The map
     * itself is not changed.
     */
    private ArrayList<VodTopGroup> sortByGroupValue(final Map<String, VodTopGroup> groupMap, boolean ascending) {
        ArrayList<VodTopGroup> sortedKeys = new ArrayList<>();
        sortedKeys.addAll(groupMap.values());

        Collections.sort(sortedKeys, new Comparator<VodTopGroup>() {
            @Override
            public int compare(VodTopGroup o1, VodTopGroup o2) {
                return Integer.valueOf(o1.getIndex()).compareTo(o2.getIndex());
            }
        });

        if (!ascending) {
            Collections.reverse(sortedKeys);
        }

        return sortedKeys;
    }


    /**
     * Converts the GROUP result off the main thread, then on the main thread either builds the
     * category rows or, when no category survived conversion, closes the screen with a toast. The
     * task is kept in mCategoryBuildTask so onDestroy can cancel it.
     */
    private void handleGroupSuccess(final VodResData resData) {
        Clog.d(TAG, "handleGroupSuccess");
        mCategoryBuildTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                setVodGroupList(resData.getDataList());
                return 0;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (mTopVodGroupList == null || mTopVodGroupList.size() == 0) {
                    Clog.e(TAG, "group update fail, vod group list is null");
                    Toast.makeText(mInstance, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
                    mInstance.finish();
                } else {
                    Clog.d(TAG, "handleGroupSuccess size = " + mTopVodGroupList.size());
                    buildCategoryList();
                }
            }
        }.execute();
    }

    /**
     * A failed group request leaves nothing to browse, so the screen closes after a toast. The
     * result code is only logged.
     */
    private void handleGroupFail(VodResData resData, int result) {
        Clog.e(TAG, "handleGroupFail result = " + result);
        MolUtils.showToast(this, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT);
        finishAfterTransition();
    }

    /**
     * A failed page load keeps the screen open: the page state is reset, the spinner is hidden and
     * a toast is shown.
     */
    private void handleVodListFail(VodResData resData, int result) {
        Clog.e(TAG, "handleVodListFail result = " + result);
        initContentFragmentData();
        hideLoading();

        Toast.makeText(VodListActivity.this,getString(R.string.fail_loading_vod_data),Toast.LENGTH_SHORT).show();
    }

    /**
     * Only two new states act. State 1 is handled as a load failure and closes the screen, and
     * state 100 as load completion, which builds the categories from VodManager's lists. Other
     * states are only logged.
     */
    private void handleVodInitStateChanged(int oldState, int newState) {
        Log.d(TAG, "** handleChangedVodInitState"
                + " prev: " + VodConstants.parseVodLoadStateToString(oldState) + "/" + oldState
                + " newState: " + VodConstants.parseVodLoadStateToString(newState) + "/" + newState);

        switch (newState) {
            case 1:
                handleLoadFailed();
                break;
            case 100:
                handleLoadCompleted();
                break;
        }
    }

    /**
     * Gives the same result as handleGroupSuccess, but runs synchronously on the main thread and
     * reads the lists VodManager already holds.
     */
    private void handleLoadCompleted() {
        hideLoading();
        ArrayList<VodGroup> groupList;
        if (mIsTvSeriesMode) {
            groupList = VodManager.get().getTvSeriesGroupList();
        } else {
            groupList = VodManager.get().getVodGroupList();
        }

        setVodGroupList(groupList);

        if (mTopVodGroupList == null || mTopVodGroupList.size() == 0) {
            Clog.e(TAG, "group update fail, vod group list is null");
            Toast.makeText(mInstance, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
            mInstance.finishAfterTransition();
        } else {
            buildCategoryList();
        }
    }

    private void handleLoadFailed() {
        Clog.e(TAG, "group update fail, vod group list is null");
        Toast.makeText(mInstance, getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
        mInstance.finishAfterTransition();
    }

    public ProgressBar getLoadingView() {
        return mLoadingView;
    }

    /**
     * Shows the parental PIN dialog over the decor view and forwards its result to listener,
     * clearing mPinDialogFragment afterwards. While a dialog is showing, a second request is
     * ignored and its listener never runs.
     */
    private void showPinCode(final PinDialogFragment.OnPinDismissListener listener) {
        if (mPinDialogFragment != null && mPinDialogFragment.getShowsDialog()) {
            Clog.r(TAG, "showPinCode already showing");
            return;
        }
        mPinDialogFragment = new PinDialogFragment(PinDialogFragment.PinType.PARENTAL, (ViewGroup)getWindow().getDecorView());
        mPinDialogFragment.show(getSupportFragmentManager(), "PinDialogFragment");
        mPinDialogFragment.setOnDismissListener(new PinDialogFragment.OnPinDismissListener() {
            @Override
            public void onDismiss(boolean matched) {
                Clog.d(TAG, "showPinCode dialog dismissed");
                listener.onDismiss(matched);
                mPinDialogFragment = null;
            }
        });
    }
    public boolean isTvSeriesMode() {
        return mIsTvSeriesMode;
    }

    /**
     * Moves the top list selection four rows up, stopping at row 0. It acts only in group mode,
     * with the content fragment and top grid present and a row selected. Example: from row 2 the
     * target -2 is clamped to 0.
     */
    public void vodGroupPageUp() {
        if (mVodContentListFragment != null) {
            final BaseGridView gridView = mTopVodGroupListFragment.getGridView();
            if (gridView != null && mViewMode == VIEW_MODE_GROUP_LIST) {
                final int count = mTopVodGroupListFragment.getCategoryTotalCount();
                if (count == 0) return;

                final int position = mTopVodGroupListFragment.getSelectedPosition();
                if (position != -1) {
                    int target = position - 4;
                    if (target < 0) {
                        target = 0;
                    }
                    mTopVodGroupListFragment.getGridView().setSelectedPositionSmooth(target);
                }
            }
        }
    }

    /**
     * Moves the top list selection four rows down, stopping at the last row, under the same
     * conditions as paging up. Example: with 10 rows, from row 8 the target 12 is clamped to 9.
     */
    public void vodGroupPageDown() {
        if (mVodContentListFragment != null) {
            final BaseGridView gridView = mTopVodGroupListFragment.getGridView();
            if (gridView != null && mViewMode == VIEW_MODE_GROUP_LIST) {
                final int count = mTopVodGroupListFragment.getCategoryTotalCount();
                if (count == 0) return;

                final int position = mTopVodGroupListFragment.getSelectedPosition();
                if (position != -1) {
                    int target = position + 4;
                    if (target >= count) {
                        target = count - 1;
                    }
                    mTopVodGroupListFragment.getGridView().setSelectedPositionSmooth(target);
                }
            }
        }
    }

    /**
     * Completes a slide by clearing the busy flag, recording the mode, telling the content
     * fragment and placing focus. In group mode the top list takes focus and the filter is hidden;
     * a multi-group category then shows its subgroup column, which takes focus itself. In content
     * mode the filter is shown and focus goes to the grid, or to the container when the grid has
     * no items.
     */
    private void handleCompleteViewMode(int mode) {
        isChangingViewMode = false;
        mViewMode = mode;

        mVodContentListFragment.onViewModeChanged(mode);
        if (mode == VIEW_MODE_GROUP_LIST) {
            mTopVodGroupListFragment.getGridView().requestFocus();
            if (mVodContentListFragment != null) {
                mVodContentListFragment.hideFilter();
            }
            if (mLastTopVodGroup.getGroupList().size() > 1) {
                showDepth2VodGroupListFragment();
            }
        } else {
            mVodContentListFragment.showFilter();
            if(mVodContentListFragment == null ||
                    mVodContentListFragment.getGridView() == null ||
                    mVodContentListFragment.getGridView().getAdapter() == null ||
                    mVodContentListFragment.getGridView().getAdapter().getItemCount() <= 0) {
                mContentContainer.requestFocus();
            } else {
                mVodContentListFragment.getGridView().requestFocus();
            }
        }
    }

    /**
     * Only logs the progress value.
     */
    public void onProgress(final VodResData res, final int progress) {
        Clog.d(TAG, "onProgress = " + progress);
    }

    /**
     * Can run on a worker thread, as loadPageData shows, so it only checks the session and posts.
     * Results whose session differs from mLastSession are discarded.
     */
    @Override
    public void onVodRequestSuccess(VodResData resData) {
        Clog.r(TAG, "onVodRequestSuccess session = " + resData.getSession());
        Clog.r(TAG, "onVodRequestSuccess last session = " + mLastSession);

        if (resData.getSession() != mLastSession) {
            return;
        }

        VodDataReqType reqType = resData.getVodDataReqType();
        Clog.r(TAG, "onVodRequestSuccess reqType = " + reqType);

        // Other request types are ignored.
        if (reqType == VodDataReqType.GROUP) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_GROUP, resData));
        } else if (reqType == VodDataReqType.LIST) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_VOD_PAGE, resData));
        }
    }

    /**
     * Uses the same session check as the success path. The result code goes in arg1 to the fail
     * handlers.
     */
    @Override
    public void onVodRequestFail(VodResData resData, final int result) {
        Clog.r(TAG, "onVodRequestFail session = " + resData.getSession());

        if (resData.getSession() != mLastSession) {
            return;
        }

        VodDataReqType reqType = resData.getVodDataReqType();
        Clog.r(TAG, "onVodRequestFail reqType = " + reqType);

        if (reqType == VodDataReqType.GROUP) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FAIL_GROUP, result, 0, resData));
        } else if (reqType == VodDataReqType.LIST) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LIST_FAIL, result, 0, resData));
        }
    }

    /**
     * Loading-state changes are always forwarded to the main thread, whatever the session.
     */
    @Override
    public void onChangedVodInitState(int oldState, int newState) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_INIT_STATE_CHANGED, oldState, newState));
    }

    /**
     * Refresh start and end are posted to the handler so that fragment removal and the restart run
     * on the main thread. The session and server type passed in are not used.
     */
    private ServerRefresher.OnRefreshListener mOnRefreshListener = new ServerRefresher.OnRefreshListener() {
        @Override
        public void onStarted(int session, int serverType) {
            mHandler.sendEmptyMessage(MESSAGE_REFRESH_START);
        }

        @Override
        public void onEnded(int session, int serverType, int result) {
            mHandler.sendEmptyMessage(MESSAGE_REFRESH_END);
        }
    };
}
