/*
 * Shows the videos of one group as an eight-column grid of cards on a TV screen, with search,
 * letter, genre, year and sort buttons above it, and opens a detail screen when a card is clicked.
 * loadPageData asks VodManager for one filtered page and keeps the returned session.
 * onVodRequestSuccess and onVodRequestFail pass on only results for that session, as messages to
 * UiHandler. The handler then calls handleVodPageUpdated, which appends the items and builds the
 * grid on the first page. Selecting a card in the last loaded row asks for the next page. The
 * favorite and history groups have no filters and no paging. A long press on a card toggles a
 * favorite or offers to remove a history entry, and the mIsFavoriteLongPress flag swallows the
 * click that follows.
 */
package tv.solvinia.mytvonline.vod.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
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

import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManagerBase;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.FoldButton;
import tv.solvinia.mytvonline.leanback.presenter.VodContentListItemCardPresenter;
import tv.solvinia.mytvonline.leanback.view.VodContentListItemCardView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.VodDataListener;
import tv.solvinia.mytvonline.vod.VodListActivity;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.db.FavoriteFactory;
import tv.solvinia.mytvonline.vod.db.HistoryFactory;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.VodFilterData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListData;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.model.VodTopGroup;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.service.VodDataReqType;
import tv.solvinia.mytvonline.vod.service.VodResData;

/**
 * The host activity forwards keys through dispatchKeyEvent. VodManager delivers request results
 * through the VodDataListener callbacks; the fragment is registered for them from onCreateView
 * until onDestroyView.
 */
public class VodContentListFragment extends Fragment
        implements IDispatchKeyEvent, VodDataListener {
    private static final String TAG = "VodContentListFragment";

    /**
     * These are the what-codes UiHandler handles. Codes 1 and 4 both start a page load; 1 uses the
     * current group id and 4 uses the id carried in the message. Codes 2 and 3 carry a page
     * result. Codes 5 and 6 carry the result of the name search that updateStkFavoriteVodItem
     * starts.
     */
    private static final int MESSAGE_LOAD_PAGE_DATA = 1;
    private static final int MESSAGE_LOAD_CONTENT_PAGE_DATA = 2;
    private static final int MESSAGE_LOAD_CONTENT_PAGE_DATA_FAIL = 3;
    private static final int MESSAGE_LOAD_NEXT_PAGE_DATA = 4;
    private static final int MESSAGE_LOAD_SEARCH_DATA = 5;
    private static final int MESSAGE_LOAD_SEARCH_DATA_FAIL = 6;

    private VodListActivity mParentActivity;

    /**
     * Self reference used inside anonymous listeners, where this would mean the listener object
     * rather than the fragment.
     */
    private VodContentListFragment mInstance;

    /**
     * Chosen from the fragment arguments. It selects the series or the movie variants of every
     * VodManager lookup, filter array and table used here.
     */
    private boolean mIsTvSeries;
    private RelativeLayout mLetterContainer;
    private RelativeLayout mYearContainer;
    private RelativeLayout mSortContainer;
    private RelativeLayout mGenresContainer;
    private RelativeLayout mSearchContainer;
    private RelativeLayout mTitleContainer;

    private FrameLayout mGridContainer;
    private VerticalGridView mGridView;
    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private Presenter.ViewHolder mSelectedItemViewHolder;
    private VodItemBase mSelectedVod;

    private BrowseFrameLayout mBrowseFrame;
    private TextView mEmptyView;
    private TextView mTitleView;
    private VodGroup mVodGroup;
    private VodTopGroup mVodTopGroup;
    /**
     * The special ids VOD_FAVORITE_GROUP and VOD_HISTORY_GROUP switch off the filters, next-page
     * loading and the normal server lookups on click.
     */
    private String mVodGroupId;
    private ArrayObjectAdapter mAdapter;
    /**
     * A null filter means its array was empty or the group is favorites or history. initUI then
     * hides the matching button, and the get*Filter methods send "*" instead.
     */
    private VodFilterData mLetterFilter;
    private VodFilterData mYearFilter;
    private VodFilterData mSortFilter;
    private VodFilterData mGenresFilter;
    private TextView mLetterTextView;
    private TextView mYearTextView;
    private TextView mSortTextView;
    private TextView mGenresTextView;
    private FoldButton mClearButton;
    /**
     * Non-null only while the name search started by updateStkFavoriteVodItem is pending. While it
     * is set, request results are routed to the search handlers instead of the page handlers.
     */
    private VodListFullData mSearchVodData;

    /**
     * Set by loadPageData and cleared when a page is appended or fails. It stops the selection
     * listener from requesting the same next page twice while one request is in flight.
     */
    private boolean mIsPageLoading;
    /**
     * Session id of the newest request. Callbacks carrying any other session are dropped, so a
     * reply to an older filter choice cannot land in the grid.
     */
    private int mLastSession;
    /**
     * Counts the pages appended so far (0 means none). The next page to request is always this
     * value plus one.
     */
    private int mLastLoadingPageNumber;
    private int mTotalItemCount;
    private int mMaxPageItemCount;
    private int mTotalPageCount;
    /**
     * -1 means no card is selected. updateAdapter restores the selection only when this holds a
     * real position.
     */
    private int mSelectedPosition = -1;
    /**
     * Holds the same items in the same order as mAdapter. The removal paths take the card at the
     * grid's selected position out of both, so the two lists must stay aligned.
     */
    private ArrayList<VodItemBase> mVodConentList;

    private Animation showAnimation;
    private Animation hideAnimation;

    View rootContainer = null;

    /**
     * A view animation does not change the real visibility of the views it moves. This listener
     * therefore sets the title views to VISIBLE or GONE once the slide in or slide out ends.
     */
    private Animation.AnimationListener titleAnimationListener =
            new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animation.equals(showAnimation)) {
                        setVisibilities(View.VISIBLE, mTitleContainer, mTitleView);
                    } else if (animation.equals(hideAnimation)) {
                        setVisibilities(View.GONE, mTitleContainer, mTitleView);
                    } else {
                        Clog.r(TAG, "animation does not supported");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }
            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Clog.r(TAG, "onAttach");
    }

    /**
     * Reads the arguments and picks the first entry of each filter array as the start filter. This
     * must happen before onViewCreated, because initUI shows or hides each filter button depending
     * on these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Clog.r(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mParentActivity = (VodListActivity) getActivity();
        mInstance = this;
        mSelectedPosition = -1;
        mSelectedItemViewHolder = null;
        mSelectedVod = null;
        mIsPageLoading = false;
        mLastLoadingPageNumber = 0;
        mTotalItemCount = 0;
        mMaxPageItemCount = 0;
        mTotalPageCount = 0;

        // With no arguments, mVodGroupId stays null. In that case the filter branch below still
        // runs.
        if(getArguments() != null) {
            mIsTvSeries = getArguments().getBoolean("param_is_tvseries");
            mVodTopGroup = (VodTopGroup)getArguments().getParcelable("param_vod_top_group");
            mVodGroup = (VodGroup)getArguments().getParcelable("param_vod_group");
            if ( mVodGroup != null) {
                mVodGroupId = mVodGroup.getId();
            }
        }
        // Favorites and history are read from the local store without filtering, so their filter
        // fields stay null and their buttons end up hidden.
        if ("VOD_FAVORITE_GROUP".equals(mVodGroupId)
                || "VOD_HISTORY_GROUP".equals(mVodGroupId)) {
            /* We do not expect filter data */
        } else {
            VodFilterData[] letterFilterArr = VodManager.get().getVodLetterFilterArr(mIsTvSeries);
            if (letterFilterArr != null && letterFilterArr.length > 0) {
                mLetterFilter = letterFilterArr[0];
            }

            VodFilterData[] yearFilterArr = VodManager.get().getVodYearFilterArr(mIsTvSeries);
            if (yearFilterArr != null && yearFilterArr.length > 0) {
                mYearFilter = yearFilterArr[0];
            }

            VodFilterData[] genresFilterArr =
                    VodManager.get().getVodGenresFilterArr(mIsTvSeries);
            if (genresFilterArr != null && genresFilterArr.length > 0) {
                mGenresFilter = genresFilterArr[0];
            }

            // The sort array is the same for series and movies. A VodFilterData passed as
            // param_latest_filter is used instead of the first entry.
            VodFilterData[] sortFilterArr = VodManager.get().getVodSortFilterArr();
            if (sortFilterArr != null && sortFilterArr.length > 0) {
                VodFilterData latestSortFilter = null;
                if (getArguments() != null) {
                    latestSortFilter = (VodFilterData) getArguments().get("param_latest_filter");
                }
                mSortFilter = latestSortFilter == null ? sortFilterArr[0] : latestSortFilter;
            }
        }

        // Both animations are kept as fields, because showTitleWithAnimation and
        // hideTitleWithAnimation check hasStarted and hasEnded on these same instances to avoid
        // starting a slide twice.
        showAnimation = AnimationUtils.loadAnimation(mParentActivity, R.anim.slide_in_top);
        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(titleAnimationListener);

        hideAnimation = AnimationUtils.loadAnimation(mParentActivity, R.anim.slide_out_top);
        hideAnimation.setDuration(300);
        hideAnimation.setAnimationListener(titleAnimationListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Clog.r(TAG, "onCreateView");
        // The root view is kept because handleItemClicked anchors the PIN dialog to it.
        rootContainer = inflater.inflate(R.layout.fragment_vod_content_list, container, false);
        rootContainer.setBackground(MolUtils.getWallpaper(getContext()));
        // Registered here and removed in onDestroyView, so request results arrive only while the
        // views they touch exist.
        VodManager.get().addVodDataListener(this);
        return rootContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    /**
     * Shows the clear-history button only for the history group and only when the activity reports
     * view mode 1. It hides the button in every other case and changes visibility only when it
     * differs.
     */
    public void onViewModeChanged(int viewMode) {
        int visibility =
                (viewMode == 1
                        && "VOD_HISTORY_GROUP".equals(mVodGroupId))
                ? View.VISIBLE : View.GONE;
        if (mClearButton.getVisibility() != visibility) {
            mClearButton.setVisibility(visibility);
        }
    }

    /**
     * Dropping queued messages here stops UiHandler from touching the destroyed views with a
     * result that arrived just before.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        VodManager.get().removeVodDataListener(this);
        mHandler.removeCallbacksAndMessages(null);
        mGridViewHolder = null;
    }

    /**
     * Acts only while a grid card has focus, and adds two moves to the grid's own key handling. It
     * returns true only when it consumed the key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (mGridView == null || mGridView.getFocusedChild() == null) {
            return false;
        }

        int selectedPosition = mGridView.getSelectedPosition();
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // With eight columns, position % 8 == 7 is the last card of a row. Pressing right
                // there moves to the first card of the next row, for example from 15 to 16.
                // Nothing happens on the very last card.
                if (selectedPosition > 0 && selectedPosition < mAdapter.size()-1 && selectedPosition%8 == 7) {
                    mGridView.setSelectedPosition(selectedPosition+1);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // When fewer than eight cards remain below, pressing down jumps to the last card.
                // For example, with 20 cards at position 14, 14 + 8 = 22 ≥ 20, so card 19 is
                // selected.
                if (selectedPosition > 0 && selectedPosition < mAdapter.size()) {
                    if (selectedPosition + 8 >= mAdapter.size()) {
                        mGridView.setSelectedPosition(mAdapter.size()-1);
                        return true;
                    }
                }
            }
        } else if (action == KeyEvent.ACTION_UP) {
            // A long press sets mIsFavoriteLongPress. The release of that same press would
            // otherwise arrive as a click, so it is swallowed once and the flag is reset.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                Clog.r(TAG,"mIsFavoriteLongPress = " + mIsFavoriteLongPress);
                if (mIsFavoriteLongPress) {
                    // Skip click event if favorite long press is running.
                    mIsFavoriteLongPress = false;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Request code 1 comes from startVodDetailActivity and code 2 from the search screen started
     * in initUI. Any other code goes to the superclass. Both paths end by rebinding the selected
     * card so its marks match the store.
     */
    @SuppressLint("RestrictedApi") @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Clog.r(TAG,"onActivityResult req code = " + requestCode);
        Clog.r(TAG,"onActivityResult result code = " + resultCode);
        if (requestCode == 1
                || requestCode == 2) {
            // The favorite set may have changed on the other screen, so it is read again and
            // compared with the grid by size only.
            if ("VOD_FAVORITE_GROUP".equals(mVodGroupId)) {
                if (mVodConentList != null && mVodConentList.size() > 0) {
                    ArrayList<VodItemBase> newList = VodManager.get().getFavVodIdList(mIsTvSeries, null, null);
                    if (newList == null || newList.size() == 0) {
                        Clog.r(TAG,"onActivityResult new itemList empty");
                        clearVodData();
                        // clearVodData followed by a refresh with the empty list leaves the grid
                        // hidden and the empty text shown.
                        refreshVodContentData(newList, 0,0,0);
                        // update viewMode to detect changes in ui.
                        mParentActivity.changeViewMode(0);
                        return;
                    } else if (mVodConentList.size() != newList.size()) {
                        Clog.r(TAG,"onActivityResult old itemList size = " + mVodConentList.size());
                        Clog.r(TAG,"onActivityResult new itemList size = " + newList.size());
                        // After the detail screen, the changed favorite is taken to be the
                        // selected card, so only that card is removed from the list and the
                        // adapter.
                        if (requestCode == 1) {
                            int position = mGridView.getSelectedPosition();
                            Clog.r(TAG,"onActivityResult position = " + position);
                            VodItemBase changedVodItem = mVodConentList.remove(position);
                            mAdapter.remove(changedVodItem);
                        } else if (requestCode == 2) {
                            clearVodData();
                            // After a search, the grid is rebuilt from the new list. Passing its
                            // size as both the total and the page size makes the page count 1, so
                            // no further page is ever requested.
                            refreshVodContentData(newList, newList.size(),newList.size(),1);
                        }
                        return;
                    }
                }
            } else if ("VOD_HISTORY_GROUP".equals(mVodGroupId)) {
                // If the item just watched is now at the head of the history list, its card is
                // moved to the front so the grid keeps history order.
                if (mAdapter != null && mAdapter.size() > 0) {
                    int position = mGridView.getSelectedPosition();
                    ArrayList<VodItemBase> curHistoryItemList =
                            VodManager.get().getHistoryVodIdList(mIsTvSeries, null);
                    VodItemBase selectedItem = mVodConentList.get(position);
                    if (curHistoryItemList != null && curHistoryItemList.size() > 0 && selectedItem != null) {
                        if (selectedItem.getId().equals(curHistoryItemList.get(0).getId())) {
                            boolean swapped = swapCardView(mVodConentList, position, 0);
                            Clog.r(TAG, "history contents ended."
                                    + " swapped: " + swapped
                                    + " from: " + position
                                    + " to: " + 0);
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (mGridView == null || mGridView.getAdapter() == null) {
            return;
        }
        int position = mGridView.getSelectedPosition();
        if (position != -1) {
            mGridView.getAdapter().notifyItemChanged(position);
        }
    }

    /**
     * Moves rather than swaps: the item at from is placed at to and the items in between shift by
     * one. For example, from 5 to 0 puts item 5 first and moves items 0–4 to 1–5. The adapter and
     * the list are changed the same way, and false is returned when either index is past the end.
     */
    private boolean swapCardView(List<VodItemBase> data, int from, int to) {
        int fromTo = Math.max(from, to);
        if (data == null) {
            Clog.r(TAG, "swap card failed. data must be not null");
            return false;
        }
        if (data.isEmpty()) {
            Clog.r(TAG, "swap card failed. data must be not empty");
            return false;
        }
        if (data.size() <= fromTo) {
            Clog.r(TAG, "swap card failed. data must be longer than position");
            return false;
        }
        VodItemBase vodItem = data.get(from);
        mAdapter.move(from, to);
        data.remove(vodItem);
        data.add(to, vodItem);
        return true;
    }

    /**
     * Wires the views of the inflated layout. The title view belongs to the activity and is
     * shared, so it is made visible again and its text is replaced here.
     */
    private void initUI(View view) {
        mEmptyView = (TextView) view.findViewById(R.id.empty_text);
        mBrowseFrame = (BrowseFrameLayout) view.findViewById(R.id.content_browse_frame);
        mTitleContainer = (RelativeLayout) view.findViewById(R.id.content_title_container);
        mTitleView = ((VodListActivity) getActivity()).getTitleView();
        if(mTitleView.getVisibility() != View.VISIBLE) {
            mTitleView.setVisibility(View.VISIBLE);
        } else {
            Clog.r(TAG,"restore categoryNameView visibility");
        }
        // When the top group holds more than one group, the title reads "top > group". Otherwise
        // it shows only the group name.
        if(mVodGroup != null) {
            if (mVodTopGroup != null && mVodTopGroup.getGroupList() != null
                    && mVodTopGroup.getGroupList().size() > 1) {
                mTitleView.setText(mVodTopGroup.getDisplayName() + " > "
                        + mVodGroup.getDisplayName());
            } else {
                mTitleView.setText(mVodGroup.getDisplayName());
            }
        }
        mSearchContainer = (RelativeLayout) view.findViewById(R.id.search_container);
        mSearchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 marks the search screen, and its result is handled in
                // onActivityResult.
                MolUtils.startVodSearchAtivity(mInstance, mVodGroup, VodManager.get().getVodListGroupType(mVodGroup),
                        mIsTvSeries, 2);
            }
        });
        // Each init call binds its button, sets the label from the chosen filter, and hides the
        // button when that filter is null.
        initLetterFilter(view);

        initGenresFilter(view);

        initYearFilter(view);

        initSortFilter(view);

        mGridContainer = (FrameLayout) view.findViewById(R.id.content_grid_contaienr);
        // While the button row has focus, left and right move only between visible buttons, and
        // down goes to the grid container. Returning null leaves every other case to the default
        // focus search.
        mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                if (mTitleContainer.getFocusedChild() != null) {
                    if (direction == View.FOCUS_RIGHT || direction == View.FOCUS_LEFT) {
                        return moveFilterBtnFocus(focused, direction);
                    } else if (direction == View.FOCUS_DOWN) {
                        return mGridContainer;
                    }
                }
                return null;
            }
        });

        mClearButton = (FoldButton)view.findViewById(R.id.clear_history);
        mClearButton.setIconResource(R.drawable.ic_clear_history);
        mClearButton.setTitle(R.string.clear_history);
        mClearButton.setOnClickListener(v -> showClearHistoryDialog());

        // Each button's next-focus-up id is set to its own id, so pressing up on a button keeps
        // focus where it is.
        restrictNextFocusUp(
                mSearchContainer, mLetterContainer, mGenresContainer, mYearContainer, mSortContainer,
                mClearButton
        );
    }

    private void restrictNextFocusUp(View... views) {
        for (View view: views) {
            view.setNextFocusUpId(view.getId());
        }
    }

    /**
     * Button 0 removes every history entry of the current kind and syncs the preview channel. It
     * then refreshes the grid from the emptied list and resets the activity's view mode to 0. Any
     * button closes the dialog.
     */
    public void showClearHistoryDialog() {
        TwoButtonDialog dlg = new TwoButtonDialog(
                getString(R.string.clear_history),
                getString(R.string.clear_vod_history_message),
                null,
                getString(R.string.ok),
                getString(R.string.cancel),
                0,
                null);

        dlg.setButtonEventListener(new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int which) {
                if (which == 0) {
                    VodManager.get().removeAllHistoryVod(mIsTvSeries);
                    VodManager.get().syncPreviewChannel(false, mIsTvSeries);
                    ArrayList<VodItemBase> newList = VodManager.get().getHistoryVodIdList(mIsTvSeries, null);
                    clearVodData();
                    refreshVodContentData(newList, 0,0,0);
                    // update viewMode to detect changes in ui.
                    mParentActivity.changeViewMode(0);
                }
                dlg.dismiss();
            }
        });
        dlg.showDialog(mParentActivity.getSupportFragmentManager(), "TwoButtonDialog", mParentActivity);
    }

    /**
     * Returns the next visible button in the pressed direction, in the order each branch checks.
     * Pressing right on sort returns the focused view so focus stays put. Pressing left falls back
     * to the search button. null hands the search back to the default.
     */
    private View moveFilterBtnFocus(View focused, int direction) {
        if (direction == View.FOCUS_RIGHT) {
            if (mSearchContainer.hasFocus()) {
                if (mLetterContainer.getVisibility() == View.VISIBLE) {
                    return mLetterContainer;
                } else if (mYearContainer.getVisibility() == View.VISIBLE) {
                    return mYearContainer;
                } else if (mGenresContainer.getVisibility() == View.VISIBLE) {
                    return mGenresContainer;
                } else if (mSortContainer.getVisibility() == View.VISIBLE) {
                    return mSortContainer;
                }
            } else if (mLetterContainer.hasFocus()) {
                if (mGenresContainer.getVisibility() == View.VISIBLE) {
                    return mGenresContainer;
                } else if (mYearContainer.getVisibility() == View.VISIBLE) {
                    return mYearContainer;
                } else if (mSortContainer.getVisibility() == View.VISIBLE) {
                    return mSortContainer;
                }
            } else if (mGenresContainer.hasFocus()) {
                if (mYearContainer.getVisibility() == View.VISIBLE) {
                    return mYearContainer;
                } else if (mSortContainer.getVisibility() == View.VISIBLE) {
                    return mSortContainer;
                }
            } else if (mYearContainer.hasFocus()) {
                if (mSortContainer.getVisibility() == View.VISIBLE) {
                    return mSortContainer;
                }
            } else if (mSortContainer.hasFocus()) {
                return focused;
            }
        } else if (direction == View.FOCUS_LEFT) {
            if (mSearchContainer.hasFocus()) {
                return null;
            } else if (mLetterContainer.hasFocus()) {
                return mSearchContainer;
            } else if (mGenresContainer.hasFocus()) {
                if (mLetterContainer.getVisibility() == View.VISIBLE) {
                    return mLetterContainer;
                } else {
                    return mSearchContainer;
                }
            } else if (mYearContainer.hasFocus()) {
                if (mGenresContainer.getVisibility() == View.VISIBLE) {
                    return mGenresContainer;
                } else if (mLetterContainer.getVisibility() == View.VISIBLE) {
                    return mLetterContainer;
                } else {
                    return mSearchContainer;
                }
            } else if (mSortContainer.hasFocus()) {
                if (mYearContainer.getVisibility() == View.VISIBLE) {
                    return mYearContainer;
                } else if (mGenresContainer.getVisibility() == View.VISIBLE) {
                    return mGenresContainer;
                } else if (mLetterContainer.getVisibility() == View.VISIBLE) {
                    return mLetterContainer;
                } else {
                    return mSearchContainer;
                }
            }
        }
        return null;
    }

    /**
     * Click opens a list dialog of every entry with an id, preselecting the current one. When the
     * array has at most one entry, the dialog offers a single "all" item. A "*" title is shown as
     * the localized "all".
     */
    private void initGenresFilter(View view) {
        mGenresContainer = (RelativeLayout) view.findViewById(R.id.genres_container);
        mGenresContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VodFilterData[] filterArr =
                        VodManager.get().getVodGenresFilterArr(mIsTvSeries);
                ArrayList<ListDialogItem> dialogItems = new ArrayList<ListDialogItem>();
                int selectIdx = 0;
                if (filterArr != null && filterArr.length > 1) {
                    for (int i=0; i<filterArr.length; i++) {
                        if (filterArr[i] != null && filterArr[i].getId() != null) {
                            String itemName = filterArr[i].getTitle(getResources());
                            if (itemName != null && itemName.equals("*")) {
                                itemName = getString(R.string.all);
                            }
                            // The dialog item id is the array index, and the chosen index is used
                            // below to index a freshly read array.
                            dialogItems.add(new ListDialogItem(i, 1, itemName));
                            if (mGenresFilter.getId().equals(filterArr[i].getId())) {
                                selectIdx = i;
                            }
                        }
                    }
                } else {
                    dialogItems.add(new ListDialogItem(0,
                            1, getString(R.string.all)));
                }

                String title = getString(R.string.filter_type_genre);
                String prompt = getString(R.string.choose_filter);
                ListDialog dlg = new ListDialog(title, prompt, null, dialogItems, selectIdx,
                        new CommonDialog.IButtonEventListener() {
                            @Override
                            public void onButtonClicked(int which) {
                                // An out-of-range index or a null entry throws here, and the
                                // exception is only printed, so the filter stays unchanged.
                                try {
                                    VodFilterData selectedGenresFilter =
                                            VodManager.get().getVodGenresFilterArr(mIsTvSeries)[which];
                                    if (mGenresFilter != null && mGenresFilter.getId() != null
                                            && mGenresFilter.getId().equals(selectedGenresFilter.getId())) {
                                        Clog.r(TAG, "same genre filter");
                                    } else {
                                        mGenresFilter = selectedGenresFilter;
                                        String filterTitle = mGenresFilter.getTitle(getResources());
                                        if (filterTitle != null && filterTitle.equals("*")) {
                                            filterTitle = getString(R.string.all);
                                        }
                                        mGenresTextView.setText(
                                                getString(R.string.vod_content_list_title_genre_text,
                                                        filterTitle));

                                        // A new genre empties the grid and the list table, then
                                        // loads page 1. Choosing the current genre again does
                                        // nothing.
                                        clearVodData();
                                        clearVodDbData();

                                        loadPageData(mVodGroupId, 1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                dlg.showDialog(mParentActivity.getSupportFragmentManager(), "ListDialog", mParentActivity);
            }
        });
        mGenresTextView = (TextView) view.findViewById(R.id.genres_text);

        // A null genre filter hides the button, so its click handler never runs without a filter.
        if (mGenresFilter != null) {
            String filterTitle = mGenresFilter.getTitle(getResources());
            if (filterTitle != null && filterTitle.equals("*")) {
                filterTitle = getString(R.string.all);
            }
            mGenresTextView.setText(getString(R.string.vod_content_list_title_genre_text, filterTitle));
        } else {
            mGenresContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as the genre filter. The dialog opens only when the array has more than one entry,
     * so a single letter option makes the click do nothing.
     */
    private void initLetterFilter(View view) {
        mLetterContainer = (RelativeLayout) view.findViewById(R.id.letter_container);
        mLetterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VodFilterData[] filterArr =
                        VodManager.get().getVodLetterFilterArr(mIsTvSeries);

                if (filterArr != null && filterArr.length > 1) {
                    ArrayList<ListDialogItem> dialogItems = new ArrayList<ListDialogItem>();
                    int selectIdx = 0;
                    for (int i=0; i<filterArr.length; i++) {
                        if (filterArr[i] != null && filterArr[i].getId() != null) {
                            String itemName = filterArr[i].getTitle(getResources());
                            if (itemName != null && itemName.equals("*")) {
                                itemName = getString(R.string.all);
                            }
                            dialogItems.add(new ListDialogItem(i,
                                    1, itemName));
                            if (mLetterFilter.getId().equals(filterArr[i].getId())) {
                                selectIdx = i;
                            }
                        }
                    }

                    String title = getString(R.string.filter_type_title);
                    String prompt = getString(R.string.choose_filter);
                    ListDialog dlg = new ListDialog(title, prompt, null, dialogItems,
                            selectIdx, new CommonDialog.IButtonEventListener() {
                                @Override
                                public void onButtonClicked(int which) {
                                    try {
                                        VodFilterData selectedLetterFilter =
                                                VodManager.get().getVodLetterFilterArr(mIsTvSeries)[which];
                                        if (mLetterFilter != null && mLetterFilter.getId() != null
                                                && mLetterFilter.getId().equals(selectedLetterFilter.getId())) {
                                            Clog.r(TAG, "same letter filter");
                                        } else {
                                            mLetterFilter = selectedLetterFilter;
                                            String filterTitle = mLetterFilter.getTitle(getResources());
                                            if (filterTitle != null && filterTitle.equals("*")) {
                                                filterTitle = getString(R.string.all);
                                            }
                                            mLetterTextView.setText(
                                                    getString(R.string.vod_content_list_title_letter_text,
                                                            filterTitle));

                                            // Order matters: the grid and paging state are reset
                                            // before page 1 is requested, so the result takes the
                                            // first-page path in handleVodPageUpdated.
                                            clearVodData();
                                            clearVodDbData();

                                            loadPageData(mVodGroupId, 1);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    dlg.showDialog(mParentActivity.getSupportFragmentManager(), "ListDialog", mParentActivity);
                }
            }
        });
        mLetterTextView = (TextView) view.findViewById(R.id.letter_text);

        if (mLetterFilter != null) {
            String filterTitle = mLetterFilter.getTitle(getResources());
            if (filterTitle != null && filterTitle.equals("*")) {
                filterTitle = getString(R.string.all);
            }
            mLetterTextView.setText(getString(R.string.vod_content_list_title_letter_text, filterTitle));
        } else {
            mLetterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as the letter filter, using the year array and label. The chosen year title, not
     * its id, is later sent by getYearFilter.
     */
    private void initYearFilter(View view) {
        mYearContainer = (RelativeLayout) view.findViewById(R.id.year_container);
        mYearContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VodFilterData[] filterArr =
                        VodManager.get().getVodYearFilterArr(mIsTvSeries);

                if (filterArr != null && filterArr.length > 1) {
                    ArrayList<ListDialogItem> dialogItems = new ArrayList<ListDialogItem>();
                    int selectIdx = 0;
                    for (int i=0; i<filterArr.length; i++) {
                        if (filterArr[i] != null && filterArr[i].getId() != null) {
                            String itemName = filterArr[i].getTitle(getResources());
                            if (itemName != null && itemName.equals("*")) {
                                itemName = getString(R.string.all);
                            }
                            dialogItems.add(new ListDialogItem(i,
                                    1, itemName));
                            if (mYearFilter.getId().equals(filterArr[i].getId())) {
                                selectIdx = i;
                            }
                        }
                    }

                    String title = getString(R.string.filter_type_year);
                    String prompt = getString(R.string.choose_filter);
                    ListDialog dlg = new ListDialog(title, prompt, null, dialogItems,
                            selectIdx, new CommonDialog.IButtonEventListener() {
                                @Override
                                public void onButtonClicked(int which) {
                                    try {
                                        VodFilterData selectedYearFilter =
                                                VodManager.get().getVodYearFilterArr(mIsTvSeries)[which];
                                        if (mYearFilter != null && mYearFilter.getId() != null
                                                && mYearFilter.getId().equals(selectedYearFilter.getId())) {
                                            Clog.r(TAG, "same year filter");
                                        } else {
                                            mYearFilter = selectedYearFilter;
                                            String filterTitle = mYearFilter.getTitle(getResources());
                                            if (filterTitle != null && filterTitle.equals("*")) {
                                                filterTitle = getString(R.string.all);
                                            }
                                            mYearTextView.setText(
                                                    getString(R.string.vod_content_list_title_year_text,
                                                            filterTitle));

                                            clearVodData();
                                            clearVodDbData();

                                            loadPageData(mVodGroupId, 1);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    dlg.showDialog(mParentActivity.getSupportFragmentManager(), "ListDialog", mParentActivity);
                }
            }
        });
        mYearTextView = (TextView) view.findViewById(R.id.year_text);

        if (mYearFilter != null) {
            String filterTitle = mYearFilter.getTitle(getResources());
            if (filterTitle != null && filterTitle.equals("*")) {
                filterTitle = getString(R.string.all);
            }
            mYearTextView.setText(getString(R.string.vod_content_list_title_year_text, filterTitle));
        } else {
            mYearContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as the other filters, using the shared sort array. The chosen entry's id becomes
     * the query string built in getSortFilter.
     */
    private void initSortFilter(View view) {
        mSortContainer = (RelativeLayout) view.findViewById(R.id.sort_container);
        mSortContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VodFilterData[] filterArr = VodManager.get().getVodSortFilterArr();

                if (filterArr != null && filterArr.length > 1) {
                    ArrayList<ListDialogItem> dialogItems = new ArrayList<ListDialogItem>();
                    int selectIdx = 0;
                    for (int i=0; i<filterArr.length; i++) {
                        String itemName = filterArr[i].getTitle(getResources());
                        if (itemName != null && itemName.equals("*")) {
                            itemName = getString(R.string.all);
                        }
                        dialogItems.add(new ListDialogItem(i,
                                1, itemName));
                        if (filterArr[i] != null && filterArr[i].getId() != null
                                && mSortFilter.getId().equals(filterArr[i].getId())) {
                            selectIdx = i;
                        }
                    }

                    String title = getString(R.string.filter_type_sort);
                    String prompt = getString(R.string.choose_filter);
                    ListDialog dlg = new ListDialog(title, prompt, null, dialogItems,
                            selectIdx, new CommonDialog.IButtonEventListener() {
                                @Override
                                public void onButtonClicked(int which) {
                                    try {
                                        VodFilterData selectedSortFilter =
                                                VodManager.get().getVodSortFilterArr()[which];
                                        if (mSortFilter != null && mSortFilter.getId() != null
                                                && mSortFilter.getId().equals(selectedSortFilter.getId())) {
                                            Clog.r(TAG, "same Sort filter");
                                        } else {
                                            mSortFilter = selectedSortFilter;
                                            String filterTitle = mSortFilter.getTitle(getResources());
                                            if (filterTitle != null && filterTitle.equals("*")) {
                                                filterTitle = getString(R.string.all);
                                            }
                                            mSortTextView.setText(
                                                    getString(R.string.vod_content_list_title_sort_text,
                                                            filterTitle));

                                            clearVodData();
                                            // On an Xtream-code connection, the grid is cleared
                                            // and the activity is told about the sort through
                                            // onFilterSelected. Otherwise the table is cleared and
                                            // page 1 is reloaded here.
                                            if (ConnectionsManager.getInstance().isXtreamCode()) {
                                                mParentActivity.onFilterSelected(mSortFilter);
                                            } else {
                                                clearVodDbData();
                                                loadPageData(mVodGroupId, 1);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    dlg.showDialog(mParentActivity.getSupportFragmentManager(), "ListDialog", mParentActivity);
                }
            }
        });
        mSortTextView = (TextView) view.findViewById(R.id.sort_text);

        if (mSortFilter != null) {
            String filterTitle = mSortFilter.getTitle(getResources());
            if (filterTitle != null && filterTitle.equals("*")) {
                filterTitle = getString(R.string.all);
            }
            mSortTextView.setText(getString(R.string.vod_content_list_title_sort_text, filterTitle));
        } else {
            mSortContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the whole content: it adopts the list, resets the selection and loading flag, sets
     * the paging counters from the arguments and rebuilds the grid. The list becomes the same
     * object as mVodConentList, so later appends change it.
     */
    public void refreshVodContentData(ArrayList<VodItemBase> itemList,
            int totalCount, int maxCount, int lastLoadingPageNumber) {
        Clog.r(TAG,"refreshVodContentData");
        mVodConentList = itemList;

        mSelectedPosition = -1;
        mSelectedItemViewHolder = null;
        mSelectedVod = null;
        mIsPageLoading = false;
        mLastLoadingPageNumber = lastLoadingPageNumber;
        mTotalItemCount = totalCount;
        mMaxPageItemCount = maxCount;
        // Ceiling division: 45 items at 20 per page give 45 / 20 = 2, and the remainder of 5 adds
        // 1, for 3 pages. With a page size of 0 the page count keeps its previous value.
        if (mMaxPageItemCount > 0) {
            mTotalPageCount =
                    mTotalItemCount / mMaxPageItemCount + (mTotalItemCount % mMaxPageItemCount == 0 ? 0 :  1);
        }

        buildGridPresenter();
    }

    /**
     * Builds a fresh adapter and grid view holder each time. When the adapter is empty, it shows
     * the empty text and returns before building a holder, so mGridViewHolder keeps its old value
     * (null after clearVodData).
     */
    private void buildGridPresenter() {
        Clog.r(TAG, "buildGridPresenter");
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }

        mAdapter = buildAdapter();
        if (mAdapter == null || mAdapter.size() == 0 ) {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            return;
        }

        mGridContainer.setVisibility(View.VISIBLE);
        // false turns off the leanback presenter's focus dimmer.
        mGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false);
        // Eight columns. The % 8 and + 8 steps in dispatchKeyEvent depend on this count.
        mGridPresenter.setNumberOfColumns(8);
        mGridPresenter.setShadowEnabled(false);

        mGridViewHolder = mGridPresenter.onCreateViewHolder(mGridContainer);
        mGridPresenter.setOnItemViewSelectedListener(mSelectedListener);
        mGridPresenter.setOnItemViewClickedListener(mClickedListener);
        mGridView = (VerticalGridView) mGridViewHolder.view;
        mGridView.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.vod_content_list_item_padding_left),
                getResources().getDimensionPixelOffset(R.dimen.vod_content_list_title_height),
                getResources().getDimensionPixelOffset(R.dimen.vod_content_list_item_padding_right),
                getResources().getDimensionPixelOffset(R.dimen.vod_content_list_item_padding_bottom)
        );
        mGridView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mGridView.setHasFixedSize(true);
        mGridView.setOnChildLaidOutListener(mChildLaidOutListener);
        // Drag moves are consumed and flings ignored, so touch cannot scroll the grid. Scrolling
        // happens through key selection, which also drives page loading.
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Clog.r(TAG, "buildGridPresenter onTouch action = " + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        mGridView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                return true;
            }
        });
        getResources().getDimensionPixelOffset(R.dimen.vod_content_list_item_vertical_spacing);
        getResources().getDimensionPixelOffset(R.dimen.vod_content_list_item_horizontal_spacing);
        int columnWidth =
                getResources().getDimensionPixelOffset(R.dimen.vod_content_list_item_width);
        mGridView.setColumnWidth(columnWidth);
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mGridView.setLayoutParams(params);
        // The holder's view is added only to an empty container. clearVodData removes all views
        // first, so a rebuild does not stack two grids.
        if (mGridContainer.getChildCount() == 0) {
            mGridContainer.addView(mGridView);
        }
        // The presenter is bound before updateAdapter so that setSelectedPosition acts on a grid
        // that already has items.
        mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
        updateAdapter();
    }

    /**
     * On each selection it records the card, slides the title in on the first row and out below
     * it, and loads the next page from the last row. The row numbers are 1-based ceilings. For
     * example, with 37 cards in 8 columns, maxRow = 4 + 1 = 5. At position 33, (33 + 1) / 8 = 4
     * with a remainder of 2, so currentRow = 5, which is the last row.
     */
    private OnItemViewSelectedListener mSelectedListener = new OnItemViewSelectedListener() {

        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {

            try {
                int position = mGridView.getSelectedPosition();
                int loadingItemCnt = mAdapter.size();
                int numberOfColumns = mGridPresenter.getNumberOfColumns();
                int maxRow = loadingItemCnt / numberOfColumns +
                        (loadingItemCnt % numberOfColumns == 0 ? 0 : 1);
                int currentRow = (position + 1) /
                        numberOfColumns + (((position+1) % numberOfColumns) == 0 ? 0 : 1);
                int nextPage = mLastLoadingPageNumber + 1;

                gridOnItemSelected(position);
                showOrHideTitle(currentRow);

                if (position != -1) {
                    mSelectedVod = (VodItemBase)item;
                    mSelectedItemViewHolder = itemViewHolder;
                }

                Clog.r(TAG,"onItemSelected page reload"
                        + "  maxRow: " + maxRow
                        + " currentRow: " + currentRow
                        + " nextPage: " + nextPage
                        + " totalPage: " + mTotalPageCount
                        + " // position: " + position
                        + " page loading: " + mIsPageLoading
                        + " item: " + item);

                // Check for loading next page data except Fav and Recent group
                if (position > 0 && !mIsPageLoading && maxRow == currentRow
                        && nextPage <= mTotalPageCount) {
                    if (!"VOD_HISTORY_GROUP".equals(mVodGroupId)
                            && !"VOD_FAVORITE_GROUP".equals(mVodGroupId)) {
                        loadPageData(mVodGroupId, nextPage);
                    } else {
                        Clog.r(TAG, "ignore page reload. current vod group: " + mVodGroupId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Ignores the click while a long press is being handled. It resolves the full item for the
     * active server type, looks up its group by category and passes both to handleItemClicked. The
     * row values computed first are only logged.
     */
    private OnItemViewClickedListener mClickedListener = new OnItemViewClickedListener() {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if(mIsFavoriteLongPress) {
                Clog.r(TAG,"onItemClicked mIsFavoriteLongPress already run");
                return;
            }
            int position = mGridView.getSelectedPosition();
            int loadingItemCnt = mAdapter.size();
            int numberOfColumns = mGridPresenter.getNumberOfColumns();
            int maxRow = loadingItemCnt / numberOfColumns +
                    (loadingItemCnt % numberOfColumns == 0 ? 0 : 1);
            int currentRow = (position + 1) / numberOfColumns + (((position+1) % numberOfColumns) == 0 ? 0 : 1);
            int nextPage = mLastLoadingPageNumber + 1;

            Clog.r(TAG,"onItemClicked position = " + position);
            Clog.r(TAG,"onItemClicked loadingItemCnt = " + loadingItemCnt);
            Clog.r(TAG,"onItemClicked numberOfColumns = " + numberOfColumns);
            Clog.r(TAG,"onItemClicked maxRow = " + maxRow);
            Clog.r(TAG,"onItemClicked currentRow = " + currentRow);
            Clog.r(TAG,"onItemClicked nextPage = " + nextPage);
            Clog.r(TAG,"onItemClicked mLastLoadingPageNumber = " + mLastLoadingPageNumber);

            if (position != -1) {
                int serverType = ConnectionsManager.getInstance().getServerType();
                String categoryId = null;
                VodItemBase vodItem = (VodItemBase)item;
                // Favorites and history use the copy kept in the local store. For server type 0 it
                // instead starts a name search through updateStkFavoriteVodItem, and the detail
                // screen opens once that search answers.
                if ("VOD_FAVORITE_GROUP".equals(mVodGroupId)
                        || "VOD_HISTORY_GROUP".equals(mVodGroupId)) {
                    VodListFullData vodListFullData = null;
                    if ("VOD_FAVORITE_GROUP".equals(mVodGroupId)) {
                        vodListFullData = VodManager.get().getFavVodFullItem(vodItem.getId(), mIsTvSeries);
                    } else if ("VOD_HISTORY_GROUP".equals(mVodGroupId)) {
                        vodListFullData = VodManager.get().getHistoryVodFullItem(vodItem.getId(), mIsTvSeries);
                    }
                    if (vodListFullData != null) {
                        if (serverType == 0) {
                            new SVodData(vodListFullData);
                            updateStkFavoriteVodItem(vodListFullData);
                            return;
                        } else if (serverType == 1) {
                            vodItem = new XVodData(vodListFullData);
                        } else if (serverType == 10) {
                            vodItem = new PlaylistVodData(vodListFullData);
                        }
                        categoryId = vodListFullData.getCategoryId();
                    }
                } else {
                    // Other groups fetch the server-side item by id for server types 0, 1 and 10.
                    // When nothing is found, the card's own item is used, with a null category.
                    if (serverType == 0) {
                        SVodData vodData = VodManager.get().getStkVodData(vodItem.getId(), mIsTvSeries);
                        if (vodData != null) {
                            vodItem = vodData;
                            categoryId = vodData.getCategoryId();
                            VodManager.get().getVodGroupItem(vodData.getCategoryId());
                        }
                    } else if (serverType == 1) {
                        XVodData vodData = VodManager.get().getXtcVodData(vodItem.getId(), mIsTvSeries);
                        if (vodData != null) {
                            vodItem = vodData;
                            categoryId = vodData.getCategoryId();
                        }
                    } else if (serverType == 10) {
                        PlaylistVodData vodData = VodManager.get().getPlaylistVodData(vodItem.getId());
                        if (vodData != null) {
                            vodItem = vodData;
                            categoryId = vodData.getGroupId();
                        }
                    }
                }

                Clog.r(TAG,"onItemClicked vod data = "
                        + (vodItem != null ? vodItem.getName() : null));
                Clog.r(TAG,"onItemClicked vod categoryId = " + categoryId);
                // vodItem is the card's item or a looked-up replacement, so this branch only fails
                // when a playlist or server lookup path leaves it null.
                if (vodItem != null) {
                    VodGroup vodGroup = null;
                    if (mIsTvSeries) {
                        vodGroup = VodManager.get().getTvSeriesGroupItem(categoryId);
                    } else {
                        vodGroup = VodManager.get().getVodGroupItem(categoryId);
                    }
                    Clog.r(TAG,"onItemClicked vod group = "
                            + (vodGroup != null ? vodGroup.getTitle() : null));
                    handleItemClicked(vodGroup, vodItem);
                } else {
                    Clog.e(TAG, "ignore onItemClick event cause by invalid vod data"
                            + " serverType: " + ConnectionsManagerBase.parseServerTypeToString(serverType));
                }
            }
        }
    };

    private OnChildLaidOutListener mChildLaidOutListener =
            new OnChildLaidOutListener() {
                @Override
                public void onChildLaidOut(ViewGroup parent, View view, int position, long id) {
                }
            };

    private void gridOnItemSelected(int position) {
        Clog.r(TAG, "gridOnItemSelected position = " + position);
        Clog.r(TAG, "gridOnItemSelected mSelectedPosition = " + mSelectedPosition);
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
        }
    }

    private void setVisibilities(int visibility, View... views) {
        for(View $v : views) {
            $v.setVisibility(visibility);
        }
    }

    private void startAnimations(Animation anim, View... views) {
        for(View $v : views) {
            $v.startAnimation(anim);
        }
    }

    /**
     * Four cases: a running hide is cancelled and the show starts; a visible title or a running
     * show leaves things alone; otherwise the show starts. The grid's top padding is set to the
     * title height here, and the listener makes the views visible when the slide ends.
     */
    private void showTitleWithAnimation() {
        boolean doRun = false;
        if(hideAnimation.hasStarted() && !hideAnimation.hasEnded()) {
            hideAnimation.cancel();
            doRun = true;
            Clog.d(TAG,"showTitle force run cause by hide animation is running");
        } else if(mTitleContainer.getVisibility() == View.VISIBLE) {
            Clog.d(TAG,"showTitle failed cause by already visible");
        } else if(showAnimation.hasStarted() && !showAnimation.hasEnded()) {
            Clog.d(TAG,"showTitle failed cause by animation running");
        } else {
            doRun = true;
        }

        if(doRun) {
            mGridView.setPadding(
                    mGridView.getPaddingLeft(),
                    getResources().getDimensionPixelOffset(R.dimen.vod_list_grid_top_padding),
                    mGridView.getPaddingRight(),
                    mGridView.getPaddingBottom());
            startAnimations(showAnimation, mTitleContainer, mTitleView);
        }
    }

    /**
     * Mirror of showTitleWithAnimation. Cancelling a running show lets the hide start at once, and
     * the grid's top padding drops to 0 so the cards move up into the space the title leaves.
     */
    private void hideTitleWithAnimation() {
        boolean doRun = false;
        if(showAnimation.hasStarted() && !showAnimation.hasEnded()) {
            showAnimation.cancel();
            doRun = true;
            Clog.d(TAG,"hideTitle force run cause by show animation is running");
        } else if(mTitleContainer.getVisibility() == View.GONE) {
            Clog.d(TAG,"hideTitle failed cause by already gone");
        } else if(hideAnimation.hasStarted() && !hideAnimation.hasEnded()) {
            Clog.d(TAG,"hideTitle failed cause by animation running");
        } else {
            doRun = true;
        }

        if(doRun) {
            mGridView.setPadding(
                    mGridView.getPaddingLeft(),
                    0,
                    mGridView.getPaddingRight(),
                    mGridView.getPaddingBottom());
            startAnimations(hideAnimation, mTitleContainer, mTitleView);
        }
    }

    /**
     * Row 1 is the first grid row. Any lower row hides the title bar.
     */
    private void showOrHideTitle(int currentRow) {
        if(currentRow <= 1) {
            showTitleWithAnimation();
        } else {
            hideTitleWithAnimation();
        }
    }

    /**
     * Always returns an adapter with a card presenter that uses mOnCardKeyListener, filled from
     * mVodConentList. If a lookup throws, an empty adapter is returned and the caller shows the
     * empty text. The colours stay white when their lookup fails.
     */
    private ArrayObjectAdapter buildAdapter() {
        ArrayObjectAdapter adapter = null;
        int cardWidth = getResources().getDimensionPixelSize(R.dimen.vod_content_list_item_width);
        int cardHeight = getResources().getDimensionPixelSize(R.dimen.vod_content_list_item_height);
        int focus_color = Color.WHITE;
        int unfocus_color = Color.WHITE;
        try {
            focus_color = getResources().getColor(R.color.vod_content_list_item_info_focus, null);
            unfocus_color = getResources().getColor(R.color.vod_content_list_item_info_unfocus, null);

            adapter = new ArrayObjectAdapter(new VodContentListItemCardPresenter(mParentActivity,
                    focus_color, unfocus_color, mIsTvSeries, mVodGroupId,
                    cardWidth, cardHeight, mOnCardKeyListener));
            if (mVodConentList != null && mVodConentList.size() > 0) {
                for (int i=0; i<mVodConentList.size(); i++) {
                    adapter.add(mVodConentList.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            adapter = new ArrayObjectAdapter(new VodContentListItemCardPresenter(mParentActivity,
                    focus_color, unfocus_color, mIsTvSeries, mVodGroupId,
                    cardWidth, cardHeight, mOnCardKeyListener));
        }

        return adapter;
    }

    /**
     * Runs only when a grid exists and a selection is recorded. After refreshVodContentData the
     * selection is -1, so a rebuilt grid starts at its default position. An append keeps the last
     * selected position.
     */
    private void updateAdapter() {
        if (mGridViewHolder != null) {
            if (mSelectedPosition != -1) {
                mGridView.setSelectedPosition(mSelectedPosition);
            }
        }
    }

    /**
     * Resets everything the paging logic reads. Nulling mGridViewHolder makes the next page result
     * take the first-page path and rebuild the grid.
     */
    private void clearVodData() {
        mGridContainer.setVisibility(View.GONE);
        mGridContainer.removeAllViews();

        mSelectedPosition = -1;
        mSelectedItemViewHolder = null;
        mSelectedVod = null;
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
     * Empties the VodManager list table for the current kind before a refiltered reload.
     */
    private void clearVodDbData() {
        if (mIsTvSeries) {
            VodManager.get().clearVodTvSeriesTable();
        } else {
            VodManager.get().clearVodListTable();
        }
    }

    /**
     * With no server connection, it shows a toast and finishes the activity. Otherwise it marks a
     * load in flight, shows the loading indicator and sends the current filters. Letter and year
     * go as titles, genres as an id, and sort as a query string. The returned session is the only
     * one whose result will be used.
     */
    private void loadPageData(String categoryId, int pageNumber) {
        Clog.r(TAG,"loadPageData groupId = " + categoryId + ", pageNumber = " + pageNumber);
        if (!ConnectionsManager.getInstance().isServerConnected()) {
            Clog.r(TAG, "loadPageData - not connected");
            Toast.makeText(mParentActivity,
                    getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
            mParentActivity.finish();
            return;
        }
        mIsPageLoading = true;
        mParentActivity.showLoading();
        String letter = getLetterFilter();
        String year = getYearFilter();
        String genres = getGenresFilter();
        String sort = getSortFilter();

        int session = VodManager.get().requestFilteredVodList(
                categoryId, pageNumber, mIsTvSeries, sort, letter, year, genres);
        mLastSession = session;
    }

    /**
     * Group type 2 re-reads the stored favorite. Type 3 converts the history entry. Any other type
     * builds the record from the server-side item for the active server type. It returns false
     * when the source is missing and otherwise returns the result of the insert.
     */
    private boolean recordFavorite(String vodId, int groupType) {
        VodListFullData data = null;
        int serverType = ConnectionsManager.getInstance().getServerType();
        if (groupType == 2) {
            data = VodManager.get().getFavVodFullItem(vodId, mIsTvSeries);
        } else if (groupType == 3) {
            VodHistoryItemData historyData = VodManager.get().getHistoryVodFullItem(vodId, mIsTvSeries);
            if (historyData == null) {
                return false;
            }
            data = FavoriteFactory.getInstance().createFavorite(historyData);
        } else {
            VodItemBase vodItem = null;
            if (serverType == 0) {
                vodItem = VodManager.get().getStkVodData(vodId, mIsTvSeries);
            } else if (serverType == 1) {
                vodItem = VodManager.get().getXtcVodData(vodId, mIsTvSeries);
            } else if (serverType == 10) {
                vodItem = VodManager.get().getPlaylistVodData(vodId);
            }
            if (vodItem == null) {
                return false;
            }
            data = FavoriteFactory.getInstance().createFavorite(vodItem);
        }
        return VodManager.get().insertFavVodListData(groupType, mIsTvSeries, data);
    }

    /**
     * Always returns true, so the long press counts as consumed as soon as the dialog shows. The
     * removal itself happens only on button 0.
     */
    private boolean showRemoveHistoryDialog(VodItemBase vod) {
        String msg = getString(R.string.remove_vod_history_message);
        TwoButtonDialog dlg = new TwoButtonDialog(
                getString(R.string.remove_history), msg, null,
                getString(R.string.ok), getString(R.string.cancel), 0, null);
        dlg.setButtonEventListener(new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int which) {
                if (which == 0) {
                    handleHistoryCardView(vod);
                }
                dlg.dismiss();
            }
        });
        dlg.showDialog(mParentActivity.getSupportFragmentManager(), "TwoButtonDialog", mParentActivity);
        return true;
    }

    /**
     * Finds the card's stored list item for the current group type. It returns false only when
     * that item is found and its category is an adult group, so unknown items can be handled.
     */
    private boolean canHandleCardView(VodContentListItemCardView cardView) {
        String vodId = ((VodItemBase)cardView.getTag()).getId();
        Clog.r(TAG,"canHandleCardView vodId = " + vodId);
        boolean isAdultGroup = false;
        VodListData vodListData = null;
        int groupType = VodManager.get().getVodListGroupType(mVodGroup);
        if (groupType == 2) {
            vodListData = VodManager.get().getFavVodListItem(vodId, mIsTvSeries);
        } else if (groupType == 3) {
            vodListData = VodManager.get().getHistoryVodListItem(vodId, mIsTvSeries);
        } else {
            vodListData = VodManager.get().getVodListItemData(vodId, mIsTvSeries);
        }
        if (vodListData != null) {
            String groupId = vodListData.getCategoryId();
            if (mIsTvSeries) {
                isAdultGroup = VodManager.get().isTvSeriesAdultGroup(groupId);
            } else {
                isAdultGroup = VodManager.get().isVodAdultGroup(groupId);
            }
        }
        return !isAdultGroup;
    }

    /**
     * Toggles the favorite state of the card's item. Adding is refused with a toast for parentally
     * locked items, and a successful add shows the card's favorite mark. Removing hides the mark,
     * except in the favorite group, where the card leaves the grid. It returns true whenever the
     * card carries a VodItemBase.
     */
    private boolean handleFavoriteCardView(VodContentListItemCardView cardView) {
        if (cardView.getTag() != null && cardView.getTag() instanceof VodItemBase) {
            VodItemBase vod = (VodItemBase)cardView.getTag();
            String vodId = vod.getId();
            int groupType = VodManager.get().getVodListGroupType(mVodGroup);

            if (VodManager.get().getFavVodListItem(vodId, mIsTvSeries) == null) {
                // add fav
                boolean parentalLocked = VodManager.get().isParentalLocked(vod);
                if (parentalLocked) {
                    MolUtils.showToast(requireContext(), R.string.vod_restricted_contents, Toast.LENGTH_SHORT);
                } else if(recordFavorite(vodId, groupType)) {
                    cardView.getFavoriteView().setVisibility(View.VISIBLE);
                    VodManager.get().syncPreviewChannel(true, mIsTvSeries);
                }
            } else {
                // remove fav
                boolean isSuccess = VodManager.get().removeFavVodItem(vodId, mIsTvSeries);
                if (isSuccess) {
                    VodManager.get().syncPreviewChannel(true, mIsTvSeries);
                    // Inside the favorite group the grid must shrink. An empty store clears the
                    // grid. A smaller store removes the card at the selected position from both
                    // the list and the adapter.
                    if (groupType == 2) {
                        if (mVodConentList == null || mVodConentList.size() <= 0) {
                            return true;
                        }
                        ArrayList<VodItemBase> newList = VodManager.get().getFavVodIdList(mIsTvSeries, null, null);
                        if (newList == null || newList.size() == 0) {
                            Clog.r(TAG,"onLongClick new itemList empty");
                            clearVodData();
                            refreshVodContentData(newList, 0,0,0);
                            // update viewMode to detect changes in ui.
                            mParentActivity.changeViewMode(0);
                        } else if (mVodConentList.size() != newList.size()) {
                            Clog.r(TAG,"onLongClick old itemList size = " + mVodConentList.size());
                            Clog.r(TAG,"onLongClick new itemList size = " + newList.size());
                            int position = mGridView.getSelectedPosition();
                            Clog.r(TAG,"onLongClick position = " + position);
                            VodItemBase changedVodItem = mVodConentList.remove(position);
                            mAdapter.remove(changedVodItem);
                        }
                    } else {
                        cardView.getFavoriteView().setVisibility(View.GONE);
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the entry from the store and reloads the history list. An empty result clears the
     * grid, and a shorter one removes the selected card. It returns true only in those two cases,
     * and false when the removal fails or the size is unchanged.
     */
    private boolean handleHistoryCardView(VodItemBase history) {
        String vodId = history.getId();
        if (mVodConentList != null && mVodConentList.size() > 0) {
            boolean isSuccess = VodManager.get().removeHistoryVodItem(vodId, mIsTvSeries);
            if (isSuccess) {
                VodManager.get().syncPreviewChannel(false, mIsTvSeries);
                ArrayList<VodItemBase> newList =
                        VodManager.get().getHistoryVodIdList(mIsTvSeries, null);
                if (newList == null || newList.size() == 0) {
                    clearVodData();
                    refreshVodContentData(newList, 0, 0, 0);
                    // update viewMode to detect changes in ui.
                    mParentActivity.changeViewMode(0);
                    return true;
                } else if (mVodConentList.size() != newList.size()) {
                    int position = mGridView.getSelectedPosition();
                    VodItemBase changedVodItem = mVodConentList.remove(position);
                    mAdapter.remove(changedVodItem);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the item by id for server types 0, 1 and 10, and returns null for any other type.
     */
    private VodItemBase getDataByServerType(int serverType, String vodId) {
        VodItemBase item = null;
        if (serverType == 0) {
            item = VodManager.get().getStkVodData(vodId, mIsTvSeries);
        } else if (serverType == 1) {
            item = VodManager.get().getXtcVodData(vodId, mIsTvSeries);
        } else if (serverType == 10) {
            item = VodManager.get().getPlaylistVodData(vodId);
        }
        return item;
    }

    private String getLetterFilter() {
        return (mLetterFilter != null) ? mLetterFilter.getTitle(getResources()) : "*";
    }

    private String getYearFilter() {
        return (mYearFilter != null) ? mYearFilter.getTitle(getResources()) : "*";
    }

    private String getGenresFilter() {
        return (mGenresFilter != null) ? mGenresFilter.getId() : "*";
    }

    /**
     * Turns the sort filter id into a query string. A missing or unparsable id keeps 1, which maps
     * to "sortby=added&fav=0&hd=0". For example, id "4" gives "sortby=top&fav=0&hd=0", and any id
     * outside 2–7 falls back to the default.
     */
    private String getSortFilter() {

        String sort = "sortby=added&fav=0&hd=0";
        int id = 1;

        try {
            if (mSortFilter != null) {
                id = Integer.parseInt(mSortFilter.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (id) {
            case 2:
                sort = "sortby=rating&fav=0&hd=0";
                break;
            case 3:
                sort = "sortby=name&fav=0&hd=0";
                break;
            case 4:
                sort = "sortby=top&fav=0&hd=0";
                break;
            case 5:
                sort = "sortby=added&fav=0&hd=1";
                break;
            case 6:
                sort = "sortby=name&fav=1&hd=0";
                break;
            case 7:
                sort = "sortby=last_ended&fav=0&hd=0";
                break;
        }

        return sort;
    }

    /**
     * Searches all groups ("*"), page 1, for the lowercased item name. Only a positive session
     * stores the item as pending and shows the loading indicator, so the result is routed to
     * handleLocalDataUpdated. With no session, the click has no further effect.
     */
    private void updateStkFavoriteVodItem(VodListFullData data) {
        Clog.r(TAG,"updateStkFavoriteVodItem category = " + data.getCategoryId());
        Clog.r(TAG,"updateStkFavoriteVodItem name = " + data.getName());
        String search = data.getName();
        if (!TextUtils.isEmpty(search)) {
            search = search.toLowerCase();
        }
        Clog.r(TAG,"updateStkFavoriteVodItem search = " + search);
        mLastSession =
                VodManager.get().requestVodList("*", 1, mIsTvSeries, search);
        if (mLastSession > 0) {
            mSearchVodData = data;
            mParentActivity.showLoading();
        }
    }


    /**
     * Handler bound to the Looper of the thread that creates the fragment. VodManager callbacks
     * are posted to it, so the grid is changed on that thread.
     */
    private Handler mHandler = new UiHandler(this);

    /**
     * Static with a weak reference, so messages still queued do not keep a finished fragment
     * alive. onDestroyView clears the queue.
     */
    private static class UiHandler extends Handler {

        WeakReference<VodContentListFragment> weakFragment;

        UiHandler(VodContentListFragment hostFragment) {
            weakFragment = new WeakReference<>(hostFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MESSAGE_LOAD_PAGE_DATA: {
                    int pageNumber = msg.arg1;
                    weakFragment.get().loadPageData(weakFragment.get().mVodGroupId, pageNumber);
                    break;
                }
                case MESSAGE_LOAD_CONTENT_PAGE_DATA: {
                    VodResData resData = (VodResData) msg.obj;
                    weakFragment.get().handleVodPageUpdated(resData);
                    break;
                }
                case MESSAGE_LOAD_CONTENT_PAGE_DATA_FAIL: {
                    VodResData resData = (VodResData) msg.obj;
                    int result = msg.arg1;
                    weakFragment.get().handleVodPageUpdateFailed(resData, result);
                    break;
                }
                case MESSAGE_LOAD_NEXT_PAGE_DATA: {
                    String categoryId = (String) msg.obj;
                    int pageNumber = msg.arg1;
                    weakFragment.get().loadPageData(categoryId, pageNumber);
                    break;
                }
                case MESSAGE_LOAD_SEARCH_DATA: {
                    VodResData resData = (VodResData) msg.obj;
                    weakFragment.get().handleLocalDataUpdated(resData);
                    break;
                }
                case MESSAGE_LOAD_SEARCH_DATA_FAIL: {
                    VodResData resData = (VodResData) msg.obj;
                    int result = msg.arg1;
                    weakFragment.get().handleLocalDataUpdateFailed(resData, result);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Updates the server totals, then either appends a page or skips over a page whose items were
     * all adult-filtered. An empty page that is not fully filtered ends loading: on the first page
     * it shows the empty text, and later it shows a toast.
     */
    private void handleVodPageUpdated(VodResData resData) {
        Clog.r(TAG, "handleUpdateVodPageData filePath = " + resData.getFilePath());
        mTotalItemCount = resData.getTotalCnt();
        mMaxPageItemCount = resData.getMaxItemCnt();
        if (mMaxPageItemCount > 0) {
            mTotalPageCount =
                    mTotalItemCount / mMaxPageItemCount + (mTotalItemCount % mMaxPageItemCount == 0 ? 0 :  1);
        }

        String categoryId = resData.getGroupId();
        int adultCnt = resData.getAdultCnt();

        Clog.r(TAG, "handleUpdateVodPageData adultCount = " + adultCnt);
        Clog.r(TAG, "handleUpdateVodPageData groupId = " + categoryId);
        Clog.r(TAG, "handleUpdateVodPageData mMaxPageItemCount = " + mMaxPageItemCount);

        if (resData.getDataList() == null || resData.getDataList().size() == 0) {
            // A page counts as fully filtered only when its adult count equals the page size. For
            // example, 20 filtered out of a page size of 20 triggers a skip, while 5 filtered
            // items with an empty list do not.
            if (adultCnt <= 0 || mMaxPageItemCount <= 0 || adultCnt != mMaxPageItemCount) {
                mParentActivity.hideLoading();
                if (mLastLoadingPageNumber == 0) {
                    // No items at all.
                    refreshVodContentData(null, 0, 0, 0);
                } else {
                    Toast.makeText(mParentActivity,
                            getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Request next page if current page is adult filtered.
            // Skipping stops at the last page. If the final page is also fully adult-filtered,
            // execution falls through to the append path below.
            if (mLastLoadingPageNumber + 1 < mTotalPageCount) {
                mLastLoadingPageNumber++;
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_LOAD_NEXT_PAGE_DATA;
                msg.obj = categoryId;
                msg.arg1 = mLastLoadingPageNumber + 1;
                mHandler.sendMessage(msg);
                return;
            }
        }

        // Appends the new items to the list. On the first page the list is created here and then
        // handed to refreshVodContentData as the grid's backing list.
        mLastLoadingPageNumber++;
        if (mVodConentList == null) {
            mVodConentList = new ArrayList<VodItemBase>();
            mVodConentList.addAll(resData.getDataList());
        } else {
            mVodConentList.addAll(mVodConentList.size(), resData.getDataList());
        }

        mParentActivity.hideLoading();

        // The first shown page builds the whole grid through refreshVodContentData. The next page
        // is then requested right away so a second screen of items is ready before the user
        // scrolls down.
        if (mGridViewHolder == null) {
            refreshVodContentData(mVodConentList, mTotalItemCount,
                    mMaxPageItemCount, mLastLoadingPageNumber);
            if (mTotalPageCount > mLastLoadingPageNumber) {
                // The message carries the next page number in arg1. It goes through
                // MESSAGE_LOAD_PAGE_DATA, which uses the current mVodGroupId.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LOAD_PAGE_DATA,
                        mLastLoadingPageNumber + 1, 0));
            }
        } else {
            // Later pages are appended to the existing adapter at its end, matching the list
            // append above. The loading flag is cleared so the next last-row selection can page
            // again.
            if (mAdapter == null) {
                mAdapter = buildAdapter();
            } else {
                mAdapter.addAll(mAdapter.size(), resData.getDataList());
            }
            updateAdapter();

            mParentActivity.hideLoading();
            mIsPageLoading = false;
        }
    }

    /**
     * Clearing mIsPageLoading lets the next selection in the last row try the same page again.
     */
    private void handleVodPageUpdateFailed(VodResData resData, int result) {
        Clog.e(TAG, "handleFailVodPageData result = " + result);
        mParentActivity.hideLoading();
        mIsPageLoading = false;
        Toast.makeText(mParentActivity,
                getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the local store record for the favorite or history group. Any other group gives null,
     * and handleLocalDataUpdated then takes its fallback.
     */
    private VodListFullData parseDataToLocalData(VodItemBase item) {
        VodListFullData localData = null;
        if ("VOD_FAVORITE_GROUP".equals(mVodGroupId)) {
            localData = FavoriteFactory.getInstance().createFavorite(item);
        } else if ("VOD_HISTORY_GROUP".equals(mVodGroupId)) {
            localData = HistoryFactory.getInstance().createHistory(item, null, null);
        }
        return localData;
    }

    /**
     * Writes the refreshed record with group type 2 for favorites or 3 for history, then syncs the
     * preview channel. The sync flag is true for favorites and false for history.
     */
    private void updateLocalData(String groupId, VodListFullData localData) {
        if ("VOD_FAVORITE_GROUP".equals(groupId)) {
            VodManager.get().updateFavVodListData(2, mIsTvSeries, localData);
            VodManager.get().syncPreviewChannel(true, mIsTvSeries);
        } else if ("VOD_HISTORY_GROUP".equals(groupId)) {
            VodManager.get().updateFavVodListData(3, mIsTvSeries, localData);
            VodManager.get().syncPreviewChannel(false, mIsTvSeries);
        }
    }

    /**
     * Looks in the search results for the item whose id matches the pending one. It refetches that
     * item for the active server type, rebinds its card, updates the stored copy and opens it. Any
     * miss along the way falls through to handleLocalDataUpdateFailed, which opens the stored copy
     * instead.
     */
    private void handleLocalDataUpdated(VodResData resData) {
        VodItemBase vod = null;
        if (resData.getDataList() != null && resData.getDataList().size() > 0) {
            for (VodItemBase vodItem : (ArrayList<VodItemBase>) resData.getDataList()) {
                if (mSearchVodData.getId().equals(vodItem.getId())) {
                    vod = vodItem;
                    break;
                }
            }
            Clog.r(TAG, "handleLocalDataUpdated searchId: " + mSearchVodData.getId() + "foundedItem: " + vod);
            if (vod != null) {
                int serverType = ConnectionsManager.getInstance().getServerType();
                VodItemBase vodItem = getDataByServerType(serverType, vod.getId());
                if (vodItem != null) {
                    VodListFullData localData = parseDataToLocalData(vodItem);
                    if (localData != null) {
                        updateCardByVodItem(vodItem);
                        updateLocalData(mVodGroupId, localData);
                        String categoryId = localData.getCategoryId();
                        VodGroup vodGroup = null;
                        if (mIsTvSeries) {
                            vodGroup = VodManager.get().getTvSeriesGroupItem(categoryId);
                        } else {
                            vodGroup = VodManager.get().getVodGroupItem(categoryId);
                        }
                        Clog.r(TAG, "handleLocalDataUpdated = "
                                + (vodGroup != null ? vodGroup.getTitle() : null));
                        handleItemClicked(vodGroup, vodItem);
                        mSearchVodData = null;
                        mParentActivity.hideLoading();
                        return;
                    }
                }
            }
        }
        handleLocalDataUpdateFailed(resData, -1);
    }

    /**
     * Linear search of the adapter by item id. It returns -1 for a null item, a missing adapter or
     * no match.
     */
    private int findIndexByVodItem(VodItemBase vodItem) {
        if (vodItem == null) {
            return -1;
        }
        if (mAdapter == null) {
            return -1;
        }
        for (int idx = 0; idx < mAdapter.size(); idx++) {
            Object item = mAdapter.get(idx);
            if (item instanceof VodItemBase) {
                if (((VodItemBase) item).getId().equals(vodItem.getId())) {
                    return idx;
                }
            }
        }
        return -1;
    }
    /**
     * Rebinds only the matching card, so the grid keeps its scroll position and selection.
     */
    private void updateCardByVodItem(VodItemBase changedItem) {
        int position = findIndexByVodItem(changedItem);

        Log.d(TAG, "updateCardByVodItem"
                + " founded: " + (changedItem != null ? changedItem.getName() : "")
                + " position: " + position);

        if (-1 != position) {
            mAdapter.notifyItemRangeChanged(position, 1);
        }
    }
    /**
     * Fallback for a failed or missed search. It rebuilds the item from the stored record (history
     * for the history group, favorites for any other group) and opens the detail screen without
     * the PIN check. Clearing mSearchVodData routes later results back to the page handlers.
     */
    private void handleLocalDataUpdateFailed(VodResData resData, int result) {
        Clog.r(TAG, "handleLocalDataUpdateFailed result = " + result);
        mParentActivity.hideLoading();
        int serverType = ConnectionsManager.getInstance().getServerType();
        VodListFullData vodListFullData = "VOD_HISTORY_GROUP".equals(mVodGroupId)
                ? VodManager.get().getHistoryVodFullItem(mSearchVodData.getId(), mIsTvSeries)
                : VodManager.get().getFavVodFullItem(mSearchVodData.getId(), mIsTvSeries);
        if (vodListFullData != null) {
            VodItemBase vodItem = null;
            if (serverType == 0) {
                vodItem = new SVodData(vodListFullData);
            } else if (serverType == 1) {
                vodItem = new XVodData(vodListFullData);
            } else if (serverType == 10) {
                vodItem = new PlaylistVodData(vodListFullData);
            }
            String categoryId = vodListFullData.getCategoryId();
            if (vodItem != null) {
                VodGroup vodGroup = null;
                if (mIsTvSeries) {
                    vodGroup = VodManager.get().getTvSeriesGroupItem(categoryId);
                } else {
                    vodGroup = VodManager.get().getVodGroupItem(categoryId);
                }
                Clog.r(TAG, "handleLocalDataUpdateFailed vod group = "
                        + (vodGroup != null ? vodGroup.getTitle() : null));
                MolUtils.startVodDetailActivity(mInstance, vodGroup,
                        VodManager.get().getVodListGroupType(mVodGroup), vodItem,
                        mIsTvSeries, 1);
            }
        }
        mSearchVodData = null;
    }

    /**
     * The search button always returns. A filter button returns only when its filter exists, so
     * single-kind groups keep their hidden buttons hidden.
     */
    public void showFilter() {
        mSearchContainer.setVisibility(View.VISIBLE);
        if (mLetterFilter != null) {
            mLetterContainer.setVisibility(View.VISIBLE);
        }
        if (mGenresFilter != null) {
            mGenresContainer.setVisibility(View.VISIBLE);
        }
        if (mYearFilter != null) {
            mYearContainer.setVisibility(View.VISIBLE);
        }
        if (mSortFilter != null) {
            mSortContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideFilter() {
        mSearchContainer.setVisibility(View.GONE);
        mLetterContainer.setVisibility(View.GONE);
        mYearContainer.setVisibility(View.GONE);
        mSortContainer.setVisibility(View.GONE);
        mGenresContainer.setVisibility(View.GONE);
    }

    public VerticalGridPresenter getGridPresenter() {
        return mGridPresenter;
    }

    public VerticalGridView  getGridView() {
        return mGridView;
    }

    public VerticalGridPresenter.ViewHolder getGridViewHolder() {
        return mGridViewHolder;
    }

    public RelativeLayout getSearchContainer() {
        return mSearchContainer;
    }

    public TextView getEmptyView() {
        return mEmptyView;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public RelativeLayout getLetterContainer() {
        return mLetterContainer;
    }

    public RelativeLayout getYearContainer() {
        return mYearContainer;
    }

    public RelativeLayout getSortContainer() {
        return mSortContainer;
    }

    /**
     * Set only by a long press in the history group. dispatchKeyEvent clears it on the following
     * release, and the click listener ignores clicks while it is set.
     */
    private boolean mIsFavoriteLongPress = false;

    /**
     * Asks for the parental PIN only when the group title is not an adult one, the item is
     * parentally locked and the global adult PIN is on. For example, a locked item in a non-adult
     * group with the PIN enabled opens only after a verified PIN. Otherwise the detail screen
     * opens at once with request code 1.
     */
    private void handleItemClicked(VodGroup vodGroup, VodItemBase vodItem) {
        String groupTitle = vodGroup != null ? vodGroup.getTitle() : "";
        boolean isAdultGroup = VodManager.isAdult(groupTitle);
        boolean parentalLocked = VodManager.get().isParentalLocked(vodItem);
        boolean isGlobalAdultPinEnabled = PrefManager.isAdultPinEnabled();
        boolean needToAsk =
                 !isAdultGroup && parentalLocked && isGlobalAdultPinEnabled;
        Clog.d(TAG, "handleItemClicked"
                + " needTo ask pin: " + needToAsk
                + " groupTitle: " + groupTitle
                + "needToAsk: " + needToAsk
                + " isAdultGroup: " + isAdultGroup
                + " parentalLocked: " + parentalLocked
                + " isGlobalAdultPinEnabled: " + isGlobalAdultPinEnabled);

        if (needToAsk) {
            ((BaseActivity) requireActivity()).showPinDialog(rootContainer, (verified) -> {
                if (verified) {
                    MolUtils.startVodDetailActivity(
                            this,
                            vodGroup,
                            VodManager.get().getVodListGroupType(mVodGroup),
                            vodItem,
                            mIsTvSeries,
                            1);
                }
            }, null, PinDialogFragment.PinType.PARENTAL);
        } else {
            MolUtils.startVodDetailActivity(
                    this,
                    vodGroup,
                    VodManager.get().getVodListGroupType(mVodGroup),
                    vodItem,
                    mIsTvSeries,
                    1);
        }
    }

    /**
     * Handles long presses reported by each card. Centre or enter in the history group (type 3)
     * asks whether to remove the entry. Key -2 or F4 toggles the favorite. Both are refused for
     * cards in adult groups, and the return value tells the card whether the key was consumed.
     */
    private VodContentListItemCardPresenter.OnCardKeyListener mOnCardKeyListener =
            new VodContentListItemCardPresenter.OnCardKeyListener() {
                @Override
                public boolean onKeyLongPressed(View v, int keyCode, KeyEvent event) {
                    boolean consumed = false;

                    VodContentListItemCardView cardView = (VodContentListItemCardView) v;
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER: {
                            if(!canHandleCardView(cardView)) {
                                break;
                            }
                            int groupType = VodManager.get().getVodListGroupType(mVodGroup);
                            if (groupType == 3) {
                                if (cardView.getTag() != null && cardView.getTag() instanceof VodItemBase) {
                                    mIsFavoriteLongPress = true;
                                    VodItemBase vod = (VodItemBase) cardView.getTag();
                                    consumed = showRemoveHistoryDialog(vod);
                                    break;
                                }
                            }
                            break;
                        }

                        case -2:
                        case KeyEvent.KEYCODE_F4:
                            if(!canHandleCardView(cardView)) {
                                break;
                            }
                            consumed = handleFavoriteCardView(cardView);
                            break;
                        default:
                            break;
                    }

                    return consumed;
                }
            };

    /**
     * Drops results from older sessions. A pending name search takes priority over the list type,
     * and results of any other type are ignored. The matching result is posted to mHandler rather
     * than handled on the calling thread.
     */
    @Override
    public void onVodRequestSuccess(VodResData resData) {
        Clog.r(TAG, "onVodRequestSuccess type: " + resData.getVodDataReqType()
                + "expectedSession: " + mLastSession
                + "currentSession = " + resData.getSession());
        if (resData.getSession() == mLastSession) {
            int what;
            if (mSearchVodData != null) {
                what = MESSAGE_LOAD_SEARCH_DATA;
            } else if (resData.getVodDataReqType() == VodDataReqType.LIST) {
                what = MESSAGE_LOAD_CONTENT_PAGE_DATA;
            } else {
                what = -1;
            }
            if (-1 != what) {
                mHandler.obtainMessage(what, resData).sendToTarget();
            }
        }
    }

    /**
     * Same routing as onVodRequestSuccess for failures. The failure code is not copied into the
     * message, so the handlers receive an arg1 of 0.
     */
    @Override
    public void onVodRequestFail(VodResData resData, int result) {
        Clog.r(TAG, "onVodRequestSuccess type: " + resData.getVodDataReqType()
                + "expectedSession: " + mLastSession
                + "currentSession = " + resData.getSession());
        if (resData.getSession() == mLastSession) {
            int what;
            if (mSearchVodData != null) {
                what = MESSAGE_LOAD_SEARCH_DATA_FAIL;
            } else if (resData.getVodDataReqType() == VodDataReqType.LIST) {
                what = MESSAGE_LOAD_CONTENT_PAGE_DATA_FAIL;
            } else {
                what = -1;
            }
            if (-1 != what) {
                mHandler.obtainMessage(what, resData).sendToTarget();
            }
        }
    }

    /**
     * Only logs the state change; the grid does not react to VodManager's init state.
     */
    @Override
    public void onChangedVodInitState(int prevState, int newState) {
        Clog.r(TAG, "onChangedVodInitState state = " + newState);
    }

    /**
     * Progress updates are ignored; the loading indicator shown by the activity is the only
     * feedback while a page loads.
     */
    public void onProgress(VodResData resData, int progress) {
    }

}
