/*
 * Runs a TV search screen for VOD titles. Typed text is debounced through a Handler and then
 * becomes either a paged server request through VodManager or a local lookup on a background
 * SearchThread, and the results fill an eight-column leanback grid. Server responses arrive
 * through the VodDataListener callbacks, are filtered by the last request session, and are posted
 * to UiHandler, which also delivers background results and next-page requests to the fragment. The
 * paging counters, content list and adapter are shared by these paths, so clearVodData must reset
 * them before a new query or the results would mix. Reserved-query arguments switch the screen to
 * a fixed actor search, which can go through a TMDB Retriever. Long presses toggle favorites, and
 * clicks open a detail screen whose result refreshes the grid.
 */
package tv.solvinia.mytvonline.vod.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnChildLaidOutListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.leanback.presenter.VodContentListItemCardPresenter;
import tv.solvinia.mytvonline.leanback.view.VodContentListItemCardView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.setting.LocaleHelper;
import tv.solvinia.mytvonline.vod.VodDataListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.VodSearchActivity;
import tv.solvinia.mytvonline.vod.db.FavoriteFactory;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListData;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.service.VodDataReqType;
import tv.solvinia.mytvonline.vod.service.VodResData;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;
import tv.solvinia.mytvonline.vod.tmdb.managers.Retriever;

/**
 * Implements IDispatchKeyEvent so key events can be routed in through dispatchKeyEvent. It
 * implements VodDataListener so server list replies reach onVodRequestSuccess and
 * onVodRequestFail.
 */
public class VodSearchFragment extends Fragment implements IDispatchKeyEvent, VodDataListener {
    private static final String TAG = "VodSearchFragment";

    /**
     * Message codes for UiHandler, each handled by one case in handleMessage.
     * HANDLE_SEARCH_VOD_CHANNEL is also the debounce message that onTextChanged cancels and posts
     * again.
     */
    private static final int HANDLE_SEARCH_VOD_CHANNEL = 0;
    private static final int HANDLE_REQ_VOD_LIST = 1;
    private static final int HANDLE_SEARCH_DB_SEARCH = 2;
    private static final int HANDLE_VOD_LIST_SUCCESS = 3;
    private static final int HANDLE_VOD_LIST_FAIL = 4;

    private VodGroup mVodGroup;
    private String mVodGroupId;
    /**
     * True selects series lookups and series groups instead of movie ones in the VodManager calls
     * below.
     */
    private boolean mIsTvSeries;
    private String mSearchText;
    /**
     * Read from the arguments with default 1, or left at 0 when there are no arguments. Value 2
     * routes searches and clicks through the favorites calls, 3 through the history calls, and any
     * other value through the regular catalogue.
     */
    private int mVodListGroupType;
    /**
     * Set while a server page request is outstanding, so onItemSelected doesn't ask for the next
     * page twice. Every success, failure and refresh path clears it.
     */
    private boolean mIsPageLoading;
    /**
     * Number of pages loaded so far. 0 means nothing is loaded, which handleStkVodListSuccess uses
     * to tell an empty first search from an empty later page.
     */
    private int mLastLoadingPageNumber;
    private int mTotalItemCount;
    private int mMaxPageItemCount;
    /**
     * Ceiling of mTotalItemCount over mMaxPageItemCount, e.g. 45 items at 20 per page gives 3.
     */
    private int mTotalPageCount;
    /**
     * Created with the fragment, so its messages run on the looper of the thread that constructed
     * the fragment. All result handling is funnelled through it.
     */
    private Handler mHandler = new UiHandler(this);

    /**
     * Session number returned by the latest requestVodList. Replies carrying any other session are
     * dropped.
     */
    private int mLastSession;
    /**
     * Feeds the grid. Its order matches mVodConentList, so one grid position indexes both.
     */
    private ArrayObjectAdapter mAdapter;

    private View rootContainer;
    private BrowseFrameLayout mBrowseFrame;
    private EditText mSearchEditView;
    private FrameLayout mGridContainer;
    private VerticalGridView mGridView;
    private TextView mEmptyView;

    private InputMethodManager mInputMethodManager;
    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private VodSearchActivity mParentActivity;
    /**
     * Last selected grid position, or -1. updateAdapter restores it after the adapter changes.
     */
    private int mSelectedPosition;

    /**
     * Items currently shown, in grid order. Clicks and favorite removal index into it by grid
     * position, so it must stay in step with mAdapter.
     */
    private ArrayList<VodItemBase> mVodConentList;

    /**
     * When set, the edit box is locked and the screen runs a fixed search instead of waiting for
     * typing.
     */
    private String reservedQuery;
    private String reservedTmdbId;
    private CommonTitleView mCommonTitleView;
    Retriever retriever;
    /**
     * Cast id passed to the TMDB retriever, or -1 when the argument is absent.
     */
    private int reservedCastId;
    /**
     * Locale captured in onCreate and passed to the retriever's cast request.
     */
    private Locale currentLocale;
    /**
     * Current background lookup. Each new searchDbData call and onPause interrupt and replace it.
     */
    Thread searchThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is VodSearchActivity, whose showLoading and hideLoading are
        // used throughout.
        mParentActivity = (VodSearchActivity) getActivity();
        mInputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without arguments every field keeps its default, so the group id stays null and the
        // group type stays 0.
        if (getArguments() != null) {
            mVodGroup = getArguments().getParcelable("param_group");
            if (mVodGroup != null) {
                mVodGroupId = mVodGroup.getId();
            }
            mIsTvSeries = getArguments().getBoolean("param_is_tvseries");
            mVodListGroupType = getArguments().getInt("param_vod_list_group_type", 1);

            Clog.r(TAG, "onCreate mVodListGroupType = " + mVodListGroupType);

            reservedQuery = getArguments().getString("param_reserved_query", null);
            reservedTmdbId = getArguments().getString("param_reserved_tmdb_id", null);
            reservedCastId = getArguments().getInt("param_reserved_cast_id", -1);
        }
        // Registered here and removed in onDestroyView. The callbacks compare sessions before
        // doing any UI work.
        VodManager.get().addVodDataListener(this);

        currentLocale = LocaleHelper.getCurrentLocale(getContext());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootContainer =
                inflater.inflate(R.layout.fragment_vod_search, container, false);
        rootContainer.setBackground(MolUtils.getWallpaper(getContext()));

        mBrowseFrame = rootContainer.findViewById(R.id.browse_frame);
        // Custom focus routing. RIGHT from the edit box and LEFT from the title bar keep focus in
        // place. DOWN from either jumps into the grid only when it is shown and has children.
        // Returning null leaves every other move to the default focus search.
        mBrowseFrame.setOnFocusSearchListener(
                new BrowseFrameLayout.OnFocusSearchListener() {
                    @Override
                    public View onFocusSearch(View focused, int direction) {
                        if (mSearchEditView.hasFocus() && direction == View.FOCUS_RIGHT) {
                            return focused;
                        }
                        if (mCommonTitleView.getFocusedChild() != null
                                && direction == View.FOCUS_LEFT) {
                            return focused;
                        }

                        if ((mSearchEditView.hasFocus()
                                        || mCommonTitleView.getFocusedChild() != null)
                                && direction == View.FOCUS_DOWN) {
                            if (mGridContainer.isShown()
                                    && mGridView != null
                                    && mGridView.getChildCount() > 0) {
                                return mGridView;
                            }
                        }
                        return null;
                    }
                });

        mCommonTitleView = rootContainer.findViewById(R.id.common_title_container);
        mCommonTitleView.hideTitle(true);
        mCommonTitleView.setTitleEventListener(
                new CommonTitleView.ITitleEventListener() {
                    @Override
                    public void onBackBtnClicked() {
                        getActivity().finish();
                    }
                });

        mSearchEditView = (EditText) rootContainer.findViewById(R.id.search_edit);
        mSearchEditView.setOnEditorActionListener(mEditActionListener);
        mSearchEditView.setOnFocusChangeListener(mSearchEditFocusListener);
        mGridContainer = (FrameLayout)rootContainer.findViewById(R.id.grid_dock);
        mEmptyView = (TextView)rootContainer.findViewById(R.id.empty_text);

        // A reserved query locks the edit box and picks the group id by server kind. For
        // Xtream-code servers the search starts right here: through TMDB for movies, or through an
        // actor lookup of type 2 for series.
        if (!TextUtils.isEmpty(reservedQuery)) {
            mSearchEditView.setEnabled(false);
            mSearchEditView.setFocusable(false);

            if (ConnectionsManager.getInstance().isStalker()) {
                // Stalker uses group id "*". Its search is started by the delayed message below
                // rather than here.
                mVodGroupId = "*";
            } else if (ConnectionsManager.getInstance().isXtreamCode()) {
                mVodGroupId = "0";
                if (!mIsTvSeries) {
                    discoverMovieWithActor(reservedTmdbId);
                } else {
                    searchDbData(2, reservedQuery);
                }
            }
        }

        // The text watcher is attached only in onResume, after the setText below, so setting the
        // reserved text doesn't trigger it. This delayed message starts the same search the
        // watcher would. It is skipped for Xtream code because that search already started above.
        if (needToTextWatcher() && !TextUtils.isEmpty(reservedQuery)) {
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(HANDLE_SEARCH_VOD_CHANNEL, reservedQuery),
                    500L);
        }
        if (!TextUtils.isEmpty(reservedQuery)) {
            mSearchEditView.setText(reservedQuery);
        }

        return rootContainer;
    }

    /**
     * Returns false only when a reserved query is present and the server is Xtream code.
     * onCreateView, onResume and onPause all ask it, so the watcher is added and removed under the
     * same condition.
     */
    private boolean needToTextWatcher() {
        boolean isSupported = true;
        if (!TextUtils.isEmpty(reservedQuery)) {
            isSupported = !ConnectionsManager.getInstance().isXtreamCode();
            if (isSupported) {
                Clog.r(TAG, "needToTextWatcher supported. cause by this ott server is not xtream code");
            } else {
                Clog.r(TAG, "needToTextWatcher does not supported. cause by condition has reservedQuery and xtream code");
            }
        } else {
            Clog.r(TAG, "needToTextWatcher supported. cause by reserved query is empty");
        }

        return isSupported;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focuses the edit box at start. Through mSearchEditFocusListener this also raises the
        // soft keyboard.
        mSearchEditView.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers again the callback dropped in onPause. retriever exists only after
        // discoverMovieWithActor has run.
        if (retriever != null) {
            retriever.registerCallback(retrieverCallback);
        }

        if (needToTextWatcher()) {
            mSearchEditView.addTextChangedListener(mTextWatcher);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (retriever != null) {
            retriever.unregisterCallback(retrieverCallback);
        }

        // Interrupting makes a running SearchThread discard its result, so a lookup that finishes
        // after pause posts nothing.
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
        if (needToTextWatcher()) {
            mSearchEditView.removeTextChangedListener(mTextWatcher);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreate.
        VodManager.get().removeVodDataListener(this);
        super.onDestroyView();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        int action = event.getAction();
        int position;
        if (mGridView != null && mGridView.getFocusedChild() != null) {
            position = mGridView.getSelectedPosition();

            if (action == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    // If a full row down would pass the end, the last item is selected instead.
                    // E.g. with 25 items, DOWN from 20 gives 28, so item 24 is selected. Position
                    // 0 falls through to default handling.
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (position > 0 && position < mAdapter.size()) {
                            position += 8;
                            if (position >= mAdapter.size()) {
                                mGridView.setSelectedPosition(mAdapter.size() - 1);
                                return true;
                            }
                        }
                        break;
                    // RIGHT on the last column wraps to the first card of the next row, e.g. 15 %
                    // 8 == 7, so 15 moves to 16. RIGHT on the final item is swallowed.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (position > 0
                                && position < mAdapter.size() - 1
                                && position % 8 == 8 - 1) {
                            mGridView.setSelectedPosition(position + 1);
                            return true;
                        }
                        if (position == mAdapter.size() - 1) {
                            return true;
                        }
                        break;
                    // LEFT on the first column wraps to the last card of the previous row, e.g. 16
                    // moves to 15. LEFT on item 0 is swallowed, so focus stays in the grid.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (position > 0
                                && position < mAdapter.size()
                                && position % 8 == 0) {
                            mGridView.setSelectedPosition(position - 1);
                            return true;
                        }
                        if (position == 0) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Clog.r(TAG, "onActivityResult req code = " + requestCode);
        Clog.r(TAG, "onActivityResult result code = " + resultCode);
        int selectedPosition;
        if (requestCode == 1) {
            // In favorites mode the detail screen may have removed the favorite. When VodManager
            // no longer has the selected item, it is dropped from both the list and the adapter.
            if (mVodListGroupType == 2
                    && mVodConentList != null
                    && mVodConentList.size() > 0) {
                selectedPosition = mGridView.getSelectedPosition();
                VodItemBase vodData = null;
                // A position of -1 means nothing is selected; vodData stays null and the method
                // returns.
                if (selectedPosition != -1) {
                    vodData = mVodConentList.get(selectedPosition);
                }
                if (vodData == null) {
                    Clog.r(TAG, "onActivityResult vodData is null");
                    return;
                }
                VodListData vodListItem =
                        VodManager.get().getFavVodListItem(vodData.getId(), mIsTvSeries);

                if (vodListItem == null) {
                    // removed
                    vodData = mVodConentList.remove(selectedPosition);
                    mAdapter.remove(vodData);
                }

                // When the last favorite disappears, the grid is torn down and rebuilt empty,
                // which shows the empty text, and focus returns to the edit box.
                if (mVodConentList.size() == 0) {
                    Clog.r(TAG, "onActivityResult new itemList empty");
                    clearVodData();
                    refreshVodContentData(null, 0, 0, 0);
                    mSearchEditView.requestFocus();
                }
                return;
            } else {
                // Other modes keep the item and rebind its card, so it is redrawn from the current
                // data.
                if (mGridView != null && mGridView.getAdapter() != null) {
                    selectedPosition = mGridView.getSelectedPosition();
                    if (selectedPosition != -1) {
                        mGridView.getAdapter().notifyItemChanged(selectedPosition);
                    }
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onProgress(VodResData vodResData, int progress) {
        Clog.d(TAG, "onProgress progress" + progress);
    }

    @Override
    public void onVodRequestSuccess(VodResData vodResData) {
        int session = vodResData.getSession();
        Clog.r(TAG, "onVodRequestSuccess session" + session);
        Clog.r(TAG, "onVodRequestSuccess mLastSession" + mLastSession);
        Clog.r(
                TAG,
                "onVodRequestSuccess data req type" + vodResData.getVodDataReqType());
        if (session != mLastSession) {
            return;
        }
        if (vodResData.getVodDataReqType() == VodDataReqType.LIST) {
            mHandler.sendMessage(mHandler.obtainMessage(HANDLE_VOD_LIST_SUCCESS, vodResData));
        }
    }

    @Override
    public void onVodRequestFail(VodResData vodResData, int errCode) {
        int session = vodResData.getSession();
        Clog.r(TAG, "onVodRequestFail session" + session);
        Clog.r(TAG, "onVodRequestFail mLastSession" + mLastSession);
        Clog.r(TAG, "onVodRequestFail data req type" + vodResData.getVodDataReqType());
        if (session != mLastSession) {
            return;
        }
        if (vodResData.getVodDataReqType() == VodDataReqType.LIST) {
            mHandler.sendMessage(mHandler.obtainMessage(HANDLE_VOD_LIST_FAIL, vodResData));
        }
    }

    @Override
    public void onChangedVodInitState(int prevInitState, int currInitState) {
        Clog.r(TAG, "onChangedVodInitState state" + currInitState);
    }

    /**
     * Logs the IME action and returns false, which leaves the default editor action handling in
     * place.
     */
    private TextView.OnEditorActionListener mEditActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Clog.d(TAG, "onEditorAction actionId = " + actionId);
                    return false;
                }
            };

    private TextWatcher mTextWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Clog.d(TAG, "beforeTextChanged text = " + s);
                    Clog.d(TAG, "beforeTextChanged start = " + start);
                    Clog.d(TAG, "beforeTextChanged count = " + count);
                    Clog.d(TAG, "beforeTextChanged after = " + after);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Clog.d(TAG, "onTextChanged text = " + s);
                    Clog.d(TAG, "onTextChanged start = " + start);
                    Clog.d(TAG, "onTextChanged count = " + before);
                    Clog.d(TAG, "onTextChanged after = " + count);
                    if (mHandler.hasMessages(HANDLE_SEARCH_VOD_CHANNEL)) {
                        mHandler.removeMessages(HANDLE_SEARCH_VOD_CHANNEL);
                    }
                    if (s != null && s.length() >= 1) {
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(HANDLE_SEARCH_VOD_CHANNEL, s),
                                500L);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Clog.d(TAG, "afterTextChanged text = " + s.toString());
                }
            };

    /**
     * Entry point for every search and page load. Without a connection it shows a toast and
     * finishes the activity. Favorites, history and non-Stalker servers go to the local
     * searchDbData lookup. Stalker sends a server page request whose reply comes back through
     * onVodRequestSuccess.
     */
    private void searchPageData(int nextPage, String query) {
        Clog.r(TAG, "searchPageData pageIndex = " + nextPage);
        Clog.r(TAG, "searchPageData search = " + query);
        if (!ConnectionsManager.getInstance().isServerConnected()) {
            Clog.r(TAG, "searchPageData - not connected");
            Toast.makeText(
                            getActivity(),
                            getString(R.string.fail_loading_vod_data),
                            Toast.LENGTH_SHORT)
                    .show();
            getActivity().finish();
            return;
        }

        String searchQuery;
        if (mVodListGroupType == 2
                || mVodListGroupType == 3) {
            searchDbData(1, query);
        } else if (ConnectionsManager.getInstance().isStalker()) {
            // mSearchText is stored only on this path, because HANDLE_REQ_VOD_LIST and
            // onItemSelected reuse it for later pages.
            mSearchText = query;
            mIsPageLoading = true;
            mParentActivity.showLoading();
            searchQuery = buildSearchQuery(query);
            // Keeping the session lets the listener callbacks ignore replies to older requests.
            mLastSession =
                    VodManager.get().requestVodList(mVodGroupId, nextPage, mIsTvSeries, searchQuery);
        } else {
            searchDbData(1, query);
        }
    }

    /**
     * Lowercases the query and writes each apostrophe twice, e.g. "Don't" becomes "don''t". Other
     * characters pass through unchanged.
     */
    private String buildSearchQuery(String query) {
        String searchQuery = query;
        if (!TextUtils.isEmpty(searchQuery)) {
            searchQuery = searchQuery.toLowerCase();
        }

        char[] queryCharArray = searchQuery.toLowerCase().toCharArray();
        StringBuilder queryBuilder = new StringBuilder();
        for (char queryChar : queryCharArray) {
            if (isApostrophe(queryChar)) {
                queryBuilder.append("'");
            }
            queryBuilder.append(queryChar);
        }
        return queryBuilder.toString();
    }

    private boolean isApostrophe(char c) {
        return  c == '\'';
    }

    /**
     * Removes any pending DB result message and interrupts the previous SearchThread before
     * starting a new one, so only the latest lookup can update the grid. Type 2 is the actor
     * lookup; other values search by group type.
     */
    private void searchDbData(int type, String query) {
        mHandler.removeMessages(HANDLE_SEARCH_DB_SEARCH);
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
        searchThread = new SearchThread(type, query);
        searchThread.start();
    }

    /**
     * Runs the VodManager lookup off the handler thread and posts the list back as
     * HANDLE_SEARCH_DB_SEARCH. Fragment fields such as mVodGroupId are read when run() executes,
     * not when the thread is created.
     */
    private class SearchThread extends Thread {
        final int type;
        final String query;

        SearchThread(int type, String query) {
            this.type = type;
            this.query = query;
        }

        @Override
        public void run() {
            super.run();
            ArrayList<VodItemBase> searchIdList;

            // Type 2 matches by actor within mVodGroupId. Otherwise the group type chooses between
            // the favorites, history and regular catalogue lookups.
            if (type == 2) {
                searchIdList = VodManager.get().getVodIdListByActor(mVodGroupId, mIsTvSeries, query);
            } else {
                if (mVodListGroupType == 2) {
                    searchIdList = VodManager.get().getFavVodIdList(mIsTvSeries, query);
                } else if (mVodListGroupType == 3) {
                    searchIdList = VodManager.get().getHistoryVodIdList(mIsTvSeries, query);
                } else {
                    searchIdList = VodManager.get().getVodIdList(mVodGroupId, mIsTvSeries, query);
                }
            }

            // Checked once, after the lookup. An interrupted thread has been replaced or paused,
            // so its result is discarded instead of posted.
            if (isInterrupted()) {
                Clog.r(TAG, "search finished but search thread released");
                return;
            }

            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(HANDLE_SEARCH_DB_SEARCH, searchIdList));
            }
        }
    }

    /**
     * Static, with a weak reference, so queued messages don't keep a destroyed fragment alive.
     * Messages that arrive after the fragment lost its view are ignored.
     */
    private static class UiHandler extends Handler {
        WeakReference<VodSearchFragment> weakFragment;

        UiHandler(VodSearchFragment fragment) {
            this.weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VodSearchFragment fragment = weakFragment.get();
            if (fragment == null || !fragment.isAdded() || fragment.getView() == null) {
                return;
            }
            switch (msg.what) {
                case HANDLE_SEARCH_VOD_CHANNEL:
                    Clog.r(TAG, "handleMessage HANDLE_SEARCH_VOD_CHANNEL");
                    // A new query clears the grid, list and counters first. The search paths
                    // append to mVodConentList, and buildGridPresenter adds a fresh grid view each
                    // time.
                    weakFragment.get().clearVodData();
                    weakFragment.get().searchPageData(1, msg.obj.toString());
                    break;
                case HANDLE_SEARCH_DB_SEARCH:
                    weakFragment.get().handleUpdateDbSearch(msg.obj);
                    break;
                case HANDLE_REQ_VOD_LIST:
                    // Next-page request posted by handleStkVodListSuccess. The page number is in
                    // arg1 and the query is kept in mSearchText.
                    weakFragment
                            .get()
                            .searchPageData(msg.arg1, weakFragment.get().mSearchText);
                    break;
                case HANDLE_VOD_LIST_SUCCESS:
                    weakFragment.get().handleStkVodListSuccess((VodResData) msg.obj);
                    break;
                case HANDLE_VOD_LIST_FAIL:
                    weakFragment.get().handleStkVodListFail((VodResData) msg.obj);
                    break;
            }
        }
    }

    /**
     * Handles a Stalker page reply. An empty reply on the first page shows the empty state, and on
     * a later page only a toast; for other servers an empty reply finishes the activity. A
     * non-empty reply is appended to mVodConentList and either builds the grid (page 1) or is
     * appended to the adapter.
     */
    private void handleStkVodListSuccess(VodResData vodResData) {
        if (vodResData.getDataList() == null || vodResData.getDataList().size() == 0) {
            mParentActivity.hideLoading();
            if (ConnectionsManager.getInstance().isStalker()) {
                if (mLastLoadingPageNumber == 0) {
                    refreshVodContentData(null, 0, 0, 0);
                } else {
                    Toast.makeText(
                                    mParentActivity,
                                    getString(R.string.fail_loading_vod_data),
                                    Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(
                                mParentActivity,
                                getString(R.string.fail_loading_vod_data),
                                Toast.LENGTH_SHORT)
                        .show();
                mParentActivity.finish();
            }
        } else {
            // The page count is recomputed from the reply, e.g. total 45 at 20 per page gives 45 /
            // 20 = 2, plus 1 for the remainder, so 3 pages.
            mLastLoadingPageNumber++;
            mTotalItemCount = vodResData.getTotalCnt();
            mMaxPageItemCount = vodResData.getMaxItemCnt();
            // Guards against division by zero. Without a per-page size the previous page count is
            // kept.
            if (mMaxPageItemCount > 0) {
                mTotalPageCount = mTotalItemCount / mMaxPageItemCount;
                if (mTotalItemCount % mMaxPageItemCount != 0) {
                    mTotalPageCount++;
                }
            }
            if (mVodConentList == null) {
                mVodConentList = new ArrayList();
                mVodConentList.addAll(vodResData.getDataList());
            } else {
                mVodConentList.addAll(mVodConentList.size(), vodResData.getDataList());
            }

            mParentActivity.hideLoading();
            // Page 1 builds the grid from the list, then asks for page 2 at once if more pages
            // exist. Later pages are pulled by onItemSelected when the last row is reached.
            if (mLastLoadingPageNumber == 1) {
                refreshVodContentData(
                        mVodConentList,
                        mTotalItemCount,
                        mMaxPageItemCount,
                        mLastLoadingPageNumber);
                if (mTotalPageCount > 1) {
                    mHandler.sendMessage(
                            mHandler.obtainMessage(
                                    HANDLE_REQ_VOD_LIST, 1 + 1, 0));
                }
            } else {
                // Later pages add only the new items to the existing adapter, since mVodConentList
                // already holds them, and then reselect the saved card.
                if (mAdapter == null) {
                    mAdapter = buildAdapter();
                } else {
                    mAdapter.addAll(mAdapter.size(), vodResData.getDataList());
                }
                updateAdapter();
                mIsPageLoading = false;
            }
        }
    }

    /**
     * Clears the loading flag so that a later selection can request the same page again.
     */
    private void handleStkVodListFail(VodResData vodResData) {
        mIsPageLoading = false;
        mParentActivity.hideLoading();
        Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Treats a DB result as one complete page. A null or empty result zeroes the counters.
     * Otherwise the whole list becomes page 1 of 1 and is appended to mVodConentList, which
     * clearVodData nulls before each typed query. The grid is then rebuilt, and shows the empty
     * text when nothing was found.
     */
    private void handleUpdateDbSearch(Object structure) {
        ArrayList<VodItemBase> searchIdList = null;
        if (structure != null) {
            searchIdList = (ArrayList) structure;
        }

        if (searchIdList == null || searchIdList.size() == 0) {
            mLastLoadingPageNumber = 0;
            mTotalItemCount = 0;
            mMaxPageItemCount = 0;
            mTotalPageCount = 0;
        } else {
            mLastLoadingPageNumber = 1;
            mTotalItemCount = searchIdList.size();
            mMaxPageItemCount = mTotalItemCount;
            mTotalPageCount = 1;
            if (mVodConentList == null) {
                mVodConentList = new ArrayList();
            }
            mVodConentList.addAll(searchIdList);
        }

        refreshVodContentData(
                mVodConentList,
                mTotalItemCount,
                mMaxPageItemCount,
                mLastLoadingPageNumber);
        mIsPageLoading = false;

        mParentActivity.hideLoading();
    }

    /**
     * Replaces the list and paging state, resets the selection and rebuilds the grid. Passing null
     * with zeros yields the empty view. The total page count changes only when maxPageItemCount is
     * positive.
     */
    public void refreshVodContentData(
            ArrayList<VodItemBase> itemList,
            int totalItemCount,
            int maxPageItemCount,
            int pageNumber) {
        mVodConentList = itemList;
        mSelectedPosition = -1;

        mIsPageLoading = false;
        mLastLoadingPageNumber = pageNumber;
        mTotalItemCount = totalItemCount;
        mMaxPageItemCount = maxPageItemCount;
        if (mMaxPageItemCount > 0) {
            mTotalPageCount = mTotalItemCount / mMaxPageItemCount;
            if (mTotalItemCount % mMaxPageItemCount != 0) {
                mTotalPageCount++;
            }
        }
        buildGridPresenter();
    }

    /**
     * Each call builds a fresh adapter and a new grid view and adds that view to mGridContainer,
     * so callers clear the container first to avoid stacked grids. With no items it only shows the
     * empty text and leaves the container as it was.
     */
    private void buildGridPresenter() {
        mEmptyView.setVisibility(View.GONE);
        mAdapter = buildAdapter();
        if (mAdapter == null || mAdapter.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        mGridContainer.setVisibility(View.VISIBLE);
        mGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false);

        mGridPresenter.setShadowEnabled(false);
        mGridPresenter.setKeepChildForeground(false);

        // Eight columns; dispatchKeyEvent's row arithmetic uses the same 8.
        mGridPresenter.setNumberOfColumns(8);

        mGridPresenter.enableChildRoundedCorners(true);

        mGridViewHolder = mGridPresenter.onCreateViewHolder(mGridContainer);
        mGridPresenter.setOnItemViewSelectedListener(mSelectedListener);
        mGridPresenter.setOnItemViewClickedListener(mClickedListener);

        mGridView = (VerticalGridView) mGridViewHolder.view;
        int paddingLeft =
                getResources()
                        .getDimensionPixelOffset(R.dimen.vod_search_gridview_padding_left);
        int paddingRight =
                getResources()
                        .getDimensionPixelOffset(R.dimen.vod_search_gridview_padding_right);
        int paddingTop =
                getResources()
                        .getDimensionPixelOffset(R.dimen.vod_search_gridview_padding_top);
        int paddingBottom =
                getResources()
                        .getDimensionPixelOffset(R.dimen.vod_search_gridview_padding_bottom);
        mGridView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        mGridView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mGridView.setHasFixedSize(true);
        mGridView.setOnChildLaidOutListener(mChildLaidOutListener);
        // Touch moves and flings are consumed, so the grid can't be dragged or flung by touch and
        // scrolling follows the selection instead.
        mGridView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Clog.r(TAG, "buildGridPresenter onTouch action = " + event.getAction());
                        return event.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });
        mGridView.setOnFlingListener(
                new RecyclerView.OnFlingListener() {
                    @Override
                    public boolean onFling(int velocityX, int velocityY) {
                        return true;
                    }
                });
        int verticalSpacing =
                getResources()
                        .getDimensionPixelOffset(
                                R.dimen.vod_content_list_item_vertical_spacing);
        int horizontalSpacing =
                getResources()
                        .getDimensionPixelOffset(
                                R.dimen.vod_content_list_item_horizontal_spacing);
        mGridView.setVerticalSpacing(verticalSpacing);
        mGridView.setHorizontalSpacing(horizontalSpacing);

        int itemWidth =
                getResources()
                        .getDimensionPixelOffset(R.dimen.vod_content_list_item_width);
        mGridView.setColumnWidth(itemWidth);

        ViewGroup.LayoutParams lp = mGridView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mGridView.setLayoutParams(lp);

        mGridContainer.addView(mGridView);

        // Binding attaches the adapter to the grid. updateAdapter then applies the saved
        // selection, if any.
        mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
        updateAdapter();
    }

    /**
     * Infinite paging. On each selection it works out whether the selected card sits in the last
     * loaded row; if so, and no request is in flight, it loads the next page.
     */
    private OnItemViewSelectedListener mSelectedListener =
            new OnItemViewSelectedListener() {
                @Override
                public void onItemSelected(
                        Presenter.ViewHolder itemViewHolder,
                        Object item,
                        RowPresenter.ViewHolder rowViewHolder,
                        Row row) {
                    try {
                        int position = mGridView.getSelectedPosition();
                        int loadingItemCnt = mAdapter.size();
                        int numberOfColumns = mGridPresenter.getNumberOfColumns();
                        // Rows are ceiling divisions. E.g. 20 items in 8 columns give 2 plus 1 = 3
                        // rows, and position 17 is in row 18 / 8 = 2, plus 1 for the remainder, so
                        // row 3, the last; with pages left, the next one is requested.
                        int maxRow = loadingItemCnt / numberOfColumns;
                        if (loadingItemCnt % numberOfColumns != 0) {
                            maxRow++;
                        }
                        int currentRow = (position + 1) / numberOfColumns;
                        if ((position + 1) % numberOfColumns != 0) {
                            currentRow++;
                        }
                        int nextPage = mLastLoadingPageNumber + 1;
                        Clog.r(TAG, "onItemSelected position = " + position);
                        Clog.r(TAG, "onItemSelected loadingItemCnt = " + loadingItemCnt);
                        Clog.r(TAG, "onItemSelected numberOfColumns = " + numberOfColumns);
                        Clog.r(TAG, "onItemSelected maxRow = " + maxRow);
                        Clog.r(TAG, "onItemSelected currentRow = " + currentRow);
                        Clog.r(TAG, "onItemSelected nextPage = " + nextPage);
                        Clog.r(
                                TAG,
                                "onItemSelected mLastLoadingPageNumber = "
                                        + mLastLoadingPageNumber);
                        gridOnItemSelected(position);

                        // If the row is filled up and last loaded page is not last page, more page
                        // vod data is loaded.
                        if (position > 0
                                && !mIsPageLoading
                                && maxRow == currentRow
                                && nextPage <= mTotalPageCount) {
                            searchPageData(nextPage, mSearchText);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Resolves the clicked card into a full model for the current server, finds its group, and
     * passes both to handleItemClicked. It returns without action when nothing is selected, the
     * record can't be found, or no category is known.
     */
    private OnItemViewClickedListener mClickedListener =
            new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(
                        Presenter.ViewHolder itemViewHolder,
                        Object item,
                        RowPresenter.ViewHolder rowViewHolder,
                        Row row) {
                    // The row and page numbers computed here are only logged.
                    int position = mGridView.getSelectedPosition();
                    int loadingItemCnt = mAdapter.size();
                    int numberOfColumns = mGridPresenter.getNumberOfColumns();
                    int maxRow = loadingItemCnt / numberOfColumns;
                    if (loadingItemCnt % numberOfColumns != 0) {
                        maxRow++;
                    }
                    int currentRow = (position + 1) / numberOfColumns;
                    if ((position + 1) % numberOfColumns != 0) {
                        currentRow++;
                    }
                    int nextPage = mLastLoadingPageNumber + 1;
                    Clog.r(TAG, "onItemClicked position = " + position);
                    Clog.r(TAG, "onItemClicked loadingItemCnt = " + loadingItemCnt);
                    Clog.r(TAG, "onItemClicked numberOfColumns = " + numberOfColumns);
                    Clog.r(TAG, "onItemClicked maxRow = " + maxRow);
                    Clog.r(TAG, "onItemClicked currentRow = " + currentRow);
                    Clog.r(TAG, "onItemClicked nextPage = " + nextPage);
                    Clog.r(
                            TAG,
                            "onItemClicked mLastLoadingPageNumber = " + mLastLoadingPageNumber);
                    if (position == -1) {
                        return;
                    }
                    VodItemBase vodData = mVodConentList.get(position);
                    VodGroup vodGroup = null;
                    int serverType = ConnectionsManager.getInstance().getServerType();
                    String categoryId = null;
                    // Favorites and history hold stored full records, which are converted into the
                    // model class for server type 0, 1 or 10. For any other server type the list
                    // item is kept with no category, so the click ends below.
                    if (mVodListGroupType == 2
                            || mVodListGroupType == 3) {

                        VodListFullData fullData = null;
                        if (mVodListGroupType == 2) {
                            fullData = VodManager.get().getFavVodFullItem(vodData.getId(), mIsTvSeries);
                        } else if (mVodListGroupType == 3) {
                            fullData = VodManager.get().getHistoryVodFullItem(vodData.getId(), mIsTvSeries);
                        }

                        if (fullData != null) {
                            if (serverType == 0) {
                                vodData = new SVodData(fullData);
                            } else if (serverType == 1) {
                                vodData = new XVodData(fullData);
                            } else if (serverType == 10) {
                                vodData = new PlaylistVodData(fullData);
                            }
                            categoryId = fullData.getCategoryId();
                        }
                    } else {
                        // Regular catalogue items are fetched from VodManager by id for the
                        // current server type. A missing record ends the click.
                        if (serverType == 0) {
                            SVodData stkVodData = VodManager.get().getStkVodData(vodData.getId(), mIsTvSeries);
                            if (stkVodData == null) {
                                return;
                            }
                            vodData = stkVodData;

                            categoryId = stkVodData.getCategoryId();
                            vodGroup = VodManager.get().getVodGroupItem(stkVodData.getCategoryId());
                        } else if (serverType == 1) {
                            XVodData xtcVodData = VodManager.get().getXtcVodData(vodData.getId(), mIsTvSeries);
                            if (xtcVodData == null) {
                                return;
                            }
                            vodData = xtcVodData;

                            categoryId = xtcVodData.getCategoryId();
                        } else if (serverType == 10) {
                            PlaylistVodData playlistVodData = VodManager.get().getPlaylistVodData(vodData.getId());
                            if (playlistVodData == null) {
                                return;
                            }
                            vodData = playlistVodData;

                            categoryId = playlistVodData.getGroupId();
                        }
                    }
                    Clog.r(
                            TAG,
                            "onItemClicked vod data = "
                                    + ((vodData != null) ? vodData.getName() : null));
                    Clog.r(TAG, "onItemClicked vod categoryId = " + categoryId);
                    if (vodData == null || categoryId == null) {
                        return;
                    }
                    // The group is looked up again by category, from series groups or movie
                    // groups. It may be null, which handleItemClicked treats as an empty title.
                    if (mIsTvSeries) {
                        vodGroup = VodManager.get().getTvSeriesGroupItem(categoryId);
                    } else {
                        vodGroup = VodManager.get().getVodGroupItem(categoryId);
                    }
                    Clog.r(
                            TAG,
                            "onItemClicked vod group = "
                                    + ((vodGroup != null) ? vodGroup.getTitle() : null));
                    handleItemClicked(vodGroup, vodData);
                }
            };

    private OnChildLaidOutListener mChildLaidOutListener =
            new OnChildLaidOutListener() {
                @Override
                public void onChildLaidOut(ViewGroup parent, View view, int position, long id) {
                }
            };

    /**
     * Records the selection so that updateAdapter can restore it after the adapter changes.
     */
    private void gridOnItemSelected(int position) {
        Clog.r(TAG, "gridOnItemSelected position = " + position);
        Clog.r(TAG, "gridOnItemSelected mSelectedPosition = " + mSelectedPosition);
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
        }
    }

    /**
     * Selects the saved position again once a grid exists. -1 means there is no saved selection.
     */
    private void updateAdapter() {
        if (mGridViewHolder != null) {
            if (mSelectedPosition != -1) {
                mGridView.setSelectedPosition(mSelectedPosition);
            }
        }
    }

    /**
     * Resets everything a search produced: grid views, adapter, presenter and paging counters.
     * Called before a new query and when the favorites list becomes empty.
     */
    private void clearVodData() {
        mGridContainer.setVisibility(View.GONE);
        mGridContainer.removeAllViews();

        mSelectedPosition = -1;
        mIsPageLoading = false;
        mLastLoadingPageNumber = 0;
        mTotalItemCount = 0;
        mMaxPageItemCount = 0;
        mTotalPageCount = 0;
        if (mAdapter != null) {
            mAdapter.clear();
        }
        mVodConentList = null;
        mAdapter = null;
        mGridPresenter = null;
        mGridViewHolder = null;
    }

    /**
     * Opens the detail screen with request code 1. It first asks for the parental PIN when the
     * item is parental-locked, the adult PIN setting is on, and the group title is not an adult
     * one.
     */
    private void handleItemClicked(VodGroup vodGroup, VodItemBase vodData) {
        String groupTitle = "";
        if (vodGroup != null) {
            groupTitle = vodGroup.getTitle();
        }

        final boolean needToAsk =
                !VodManager.isAdult(groupTitle)
                        && VodManager.get().isParentalLocked(vodData)
                        && PrefManager.isAdultPinEnabled();

        Clog.d(
                TAG,
                "handleItemClicked needTo ask pin: "
                        + needToAsk
                        + " groupTitle: "
                        + groupTitle
                        + "needToAsk: "
                        + needToAsk
                        + " isAdultGroup: "
                        + VodManager.isAdult(groupTitle)
                        + " parentalLocked: "
                        + VodManager.get().isParentalLocked(vodData)
                        + " isGlobalAdultPinEnabled: "
                        + PrefManager.isAdultPinEnabled());
        // The PIN dialog callback makes the same start call, but only when ret is true; otherwise
        // nothing opens.
        if (needToAsk) {
            ((BaseActivity) requireActivity()).showPinDialog(
                    rootContainer,
                    (ret) -> {
                        if (ret) {
                            MolUtils.startVodDetailActivity(
                                    VodSearchFragment.this,
                                    vodGroup,
                                    VodManager.get().getVodListGroupType(mVodGroup),
                                    vodData,
                                    mIsTvSeries,
                                    1);
                        }
                    },
                    null, PinDialogFragment.PinType.PARENTAL);
        } else {
            MolUtils.startVodDetailActivity(
                    VodSearchFragment.this,
                    vodGroup,
                    VodManager.get().getVodListGroupType(mVodGroup),
                    vodData,
                    mIsTvSeries,
                    1);
        }
    }

    /**
     * Long-press handler for the cards. Only key codes -2 and F4 toggle the favorite; any other
     * key returns false, so the key is not consumed.
     */
    private VodContentListItemCardPresenter.OnCardKeyListener mItemLongClickListener =
            new VodContentListItemCardPresenter.OnCardKeyListener() {
                @Override
                public boolean onKeyLongPressed(View view, int keyCode, KeyEvent event) {
                    if (!(keyCode == -2
                            || keyCode == KeyEvent.KEYCODE_F4)) {
                        return false;
                    }

                    // The view is cast to VodContentListItemCardView, whose tag carries the item
                    // and whose favorite view shows the badge.
                    VodContentListItemCardView cardView = (VodContentListItemCardView) view;
                    return handleFavoriteCardView(cardView);
                }
            };

    /**
     * Builds an adapter of cards from mVodConentList, sized from dimension resources and coloured
     * from color resources. If anything throws, an empty adapter is returned with the colours
     * resolved so far (white by default), and buildGridPresenter shows that as the empty state.
     */
    private ArrayObjectAdapter buildAdapter() {
        int itemWidth =
                getResources().getDimensionPixelSize(R.dimen.vod_content_list_item_width);
        int itemHeight =
                getResources().getDimensionPixelSize(R.dimen.vod_content_list_item_height);
        int itemInfoFocusColor = Color.WHITE;
        int itemInfoUnfocusColor = Color.WHITE;

        try {
            itemInfoFocusColor =
                    getResources()
                            .getColor(R.color.vod_content_list_item_info_focus, null);
            itemInfoUnfocusColor =
                    getResources()
                            .getColor(R.color.vod_content_list_item_info_unfocus, null);

            ArrayObjectAdapter adapter =
                    new ArrayObjectAdapter(
                            new VodContentListItemCardPresenter(
                                    getActivity(),
                                    itemInfoFocusColor,
                                    itemInfoUnfocusColor,
                                    mIsTvSeries,
                                    mVodGroupId,
                                    itemWidth,
                                    itemHeight,
                                    mItemLongClickListener));
            if (mVodConentList != null && mVodConentList.size() > 0) {
                for (int i = 0; i < mVodConentList.size(); i++) {
                    adapter.add(mVodConentList.get(i));
                }
            }
            return adapter;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure an empty adapter is returned.
        return new ArrayObjectAdapter(
                new VodContentListItemCardPresenter(
                        getActivity(),
                        itemInfoFocusColor,
                        itemInfoUnfocusColor,
                        mIsTvSeries,
                        mVodGroupId,
                        itemWidth,
                        itemHeight,
                        mItemLongClickListener));
    }

    /**
     * Stores a favorite built for the given group type. Favorites reuse their stored record;
     * history records and catalogue items are converted through FavoriteFactory. Returns false
     * when the history record or catalogue item is missing, otherwise the insert result.
     */
    private boolean recordFavorite(String vodId, int vodListGroupType) {
        VodListFullData fullData;
        VodItemBase vodData = null;
        int serverType = ConnectionsManager.getInstance().getServerType();

        if (vodListGroupType == 2) {
            fullData = VodManager.get().getFavVodFullItem(vodId, mIsTvSeries);
        } else if (vodListGroupType == 3) {
            fullData = VodManager.get().getHistoryVodFullItem(vodId, mIsTvSeries);
            if (fullData == null) {
                return false;
            }
            fullData = FavoriteFactory.getInstance().createFavorite(fullData);
        } else {
            if (serverType == 0) {
                vodData = VodManager.get().getStkVodData(vodId, mIsTvSeries);
            } else if (serverType == 1) {
                vodData = VodManager.get().getXtcVodData(vodId, mIsTvSeries);
            } else if (serverType == 10) {
                vodData = VodManager.get().getPlaylistVodData(vodId);
            }
            if (vodData == null) {
                return false;
            }
            fullData = FavoriteFactory.getInstance().createFavorite(vodData);
        }
        return VodManager.get().insertFavVodListData(vodListGroupType, mIsTvSeries, fullData);
    }

    /**
     * Toggles the favorite for a long-pressed card. Returns false, leaving the key unhandled, when
     * the card has no VodItemBase tag or its category is an adult group. Otherwise it returns true
     * after adding or removing.
     */
    private boolean handleFavoriteCardView(VodContentListItemCardView cardView) {
        // When long pressed, handle actions on cardview
        if (cardView.getTag() == null || !(cardView.getTag() instanceof VodItemBase)) {
            return false;
        }

        String vodId = ((VodItemBase) cardView.getTag()).getId();
        Clog.r(TAG, "onLongClick vodId = " + vodId);

        VodListData vodListData = null;
        // The group type here comes from VodManager for mVodGroup, not from the argument stored in
        // mVodListGroupType.
        int vodListGroupType = VodManager.get().getVodListGroupType(mVodGroup);

        // The list item, looked up in the source that matches the group type, supplies the
        // category for the adult check. When none is found, the item counts as not adult.
        if (vodListGroupType == 2) {
            vodListData = VodManager.get().getFavVodListItem(vodId, mIsTvSeries);
        } else if (vodListGroupType == 3) {
            vodListData = VodManager.get().getHistoryVodListItem(vodId, mIsTvSeries);
        } else {
            vodListData = VodManager.get().getVodListItemData(vodId, mIsTvSeries);
        }

        boolean isAdultGroup;
        if (vodListData == null) {
            isAdultGroup = false;
        } else if (mIsTvSeries) {
            isAdultGroup = VodManager.get().isTvSeriesAdultGroup(vodListData.getCategoryId());
        } else {
            isAdultGroup = VodManager.get().isVodAdultGroup(vodListData.getCategoryId());
        }

        if (isAdultGroup) {
            // Do not control favorite for pin-locked contents.
            Clog.r(TAG, "onLongClick adult content");
            return false;
        }

        VodListData favVodListData = VodManager.get().getFavVodListItem(vodId, mIsTvSeries);

        // Not yet a favorite: a parental-locked item only gets a restriction toast. Any other item
        // is recorded, the card's favorite badge is shown, and the preview channel is synced.
        if (favVodListData == null) {
            VodItemBase vodData = (VodItemBase) cardView.getTag();
            if (VodManager.get().isParentalLocked(vodData)) {
                MolUtils.showToast(requireContext(), R.string.vod_restricted_contents,Toast.LENGTH_SHORT);
            } else {
                if (recordFavorite(vodId, vodListGroupType)) {
                    cardView.getFavoriteView().setVisibility(View.VISIBLE);
                    VodManager.get().syncPreviewChannel(true, mIsTvSeries);
                }
            }
        } else {
            // Already a favorite: after a successful removal, the favorites screen drops the card
            // entirely, rebuilding the empty state if it was the last one. Other screens just hide
            // the badge.
            if (VodManager.get().removeFavVodItem(vodId, mIsTvSeries)) {
                if (mVodListGroupType == 2) {
                    if (vodListData == null) {
                        Clog.r(TAG, "onLongClick vodData is null");
                        return false;
                    }

                    VodItemBase vodData = (VodItemBase) cardView.getTag();
                    mVodConentList.remove(vodData);
                    mAdapter.remove(vodData);
                    if (mVodConentList.size() == 0) {
                        Clog.r(TAG, "onLongClick new itemList empty");
                        clearVodData();
                        refreshVodContentData(null, 0, 0, 0);
                        mSearchEditView.requestFocus();
                    }
                } else {
                    cardView.getFavoriteView().setVisibility(View.GONE);
                }
            }
        }

        return true;
    }

    /**
     * Shows the soft keyboard when the edit box gains focus, and hides it when focus leaves, for
     * example on moving down into the grid.
     */
    private View.OnFocusChangeListener mSearchEditFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Clog.r(TAG, "onFocusChange hasFocus = " + hasFocus);
            if (hasFocus) {
                mInputMethodManager.showSoftInput(mSearchEditView, InputMethodManager.SHOW_FORCED);
            } else {
                mInputMethodManager.hideSoftInputFromWindow(mSearchEditView.getWindowToken(), 0);
            }
        }
    };

    /**
     * TMDB flow for a reserved actor search. Once configuration finishes it requests the movies
     * for reservedCastId. It then maps the returned TMDB ids to local items and posts them as a DB
     * search result.
     */
    private final Retriever.AbstractCallback retrieverCallback = new Retriever.AbstractCallback() {
        @Override
        public void onConfigurationFinished(Retriever retriever) {
            super.onConfigurationFinished(retriever);
            if (retriever != null) {
                retriever.requestMoviesWithCast(currentLocale, reservedCastId);
            }
        }

        @Override
        public void onMovieWithCastUpdated(List<MovieEntity> movies) {
            super.onMovieWithCastUpdated(movies);

            List<String> idList = new ArrayList<>();
            StringBuilder queryText = new StringBuilder();

            // Collects the TMDB id of each movie, adding it once more when the original and
            // localized titles differ. Titles are joined for the log, e.g. original "A" with title
            // "B" gives "A(B)", with entries separated by ", ".
            for (int i = 0 ; i < movies.size(); i++) {
                MovieEntity entity = movies.get(i);
                String originTitle = entity.getOriginal_title();
                String title = entity.getTitle();
                String tmdbId = Integer.toString(entity.getId());

                idList.add(tmdbId);

                queryText.append(originTitle);
                if (!Objects.equals(originTitle, title)) {
                    idList.add(tmdbId);

                    queryText.append("(");
                    queryText.append(title);
                    queryText.append(")");
                }

                if (i < movies.size() - 1) {
                    queryText.append(", ");
                }
            }

            String[] tmdbIds = new String[idList.size()];
            idList.toArray(tmdbIds);

            Log.d(TAG, reservedQuery + " starred in " + queryText.toString());

            // The lookup uses group "0", matching the Xtream-code group id set in onCreateView.
            // The result goes through handleUpdateDbSearch like any local search, which also hides
            // the loading indicator.
            ArrayList<VodItemBase> searchIdList = VodManager.get().getVodIdListByTmdbIds(null, "0", mIsTvSeries, tmdbIds);
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(HANDLE_SEARCH_DB_SEARCH, searchIdList));
            }
        }
    };
    /**
     * Starts the TMDB lookup: shows loading, registers the callback, and begins configuration for
     * "movie" with the given id. onConfigurationFinished continues the flow from there.
     */
    private void discoverMovieWithActor(String reservedTmdbId) {
        retriever = new Retriever.Builder().build(getContext(), "tmdb");
        if (retriever != null) {
            mParentActivity.showLoading();
            retriever.registerCallback(retrieverCallback);
            retriever.configuration("movie", reservedTmdbId);
        }
    }
}
