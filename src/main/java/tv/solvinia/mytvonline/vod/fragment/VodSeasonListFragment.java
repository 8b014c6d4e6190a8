/*
 * Shows the seasons of one VOD item, read from the "param_vod" argument, as a single-column
 * leanback grid whose selections and clicks are forwarded to listeners set from outside. The grid
 * is built in onViewCreated, while the season list can arrive through setSeasonList either before
 * or after that. Each path builds a fresh adapter from mSeasonList, and mSelectedPosition carries
 * the chosen row across that gap. When ConnectionsManager reports isXtreamCode, setSeasonList
 * preselects the season of the newest history entry for this VOD. Touch drags and flings are
 * swallowed, focus is requested on the grid's first non-empty layout, and the back area finishes
 * the activity.
 */
package tv.solvinia.mytvonline.vod.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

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
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.leanback.presenter.CategoryListItemPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.CategoryListData;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;

public class VodSeasonListFragment extends Fragment {
    private static final String TAG = "VodSeasonListFragment";

    /**
     * These styling values are filled only in onCreate and passed into every
     * CategoryListItemPresenter, so an adapter built before onCreate would get null drawables and
     * zero sizes and colors.
     */
    private Drawable mGridItemBg;
    private Drawable mGridItemSelectedBg;
    private int mGridItemRightMargin;
    private int mGridItemHeight;
    private int mGridItemTextLeftPadding;
    private int mGridItemTextFocusColor;
    private int mGridItemTextUnFocusColor;
    private int mGridItemTextSelectedColor;

    /**
     * Kept so that a list set before the grid exists can still be copied into the adapter when
     * buildGridPresenter runs.
     */
    private ArrayList<CategoryListData> mSeasonList;
    private ArrayObjectAdapter mAdapter;

    private RelativeLayout mBackImageBgContainer;

    private OnItemViewSelectedListener mSelectedListener;
    private OnItemViewClickedListener mClickedListener;

    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private VerticalGridView mGridView;
    /**
     * -1 means no row chosen yet. It is updated by grid selection and by the history preselect,
     * and buildGridPresenter applies it only when it is 0 or more.
     */
    private int mSelectedPosition = -1;
    /**
     * Stays null when the fragment has no arguments, in which case findLatestHistoryByVodId
     * returns null and no season is preselected.
     */
    private VodItemBase mVod = null;

    @Override
    public void onAttach(Context context) {
        Clog.r(TAG, "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Clog.r(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        mGridItemBg = res.getDrawable(R.drawable.shape_category_item_bg_008eff, null);
        mGridItemSelectedBg = res.getDrawable(R.drawable.shape_category_item_bg_233448, null);

        mGridItemRightMargin = res.getDimensionPixelOffset(R.dimen.vod_season_list_right_margin);
        mGridItemHeight = res.getDimensionPixelOffset(R.dimen.vod_season_list_item_height);
        mGridItemTextLeftPadding = res.getDimensionPixelOffset(R.dimen.vod_season_list_item_text_padding_left);
        mGridItemTextFocusColor = res.getColor(R.color.category_list_item_text_focus_ffffff, null);
        mGridItemTextUnFocusColor = res.getColor(R.color.category_list_item_text_unfocus, null);
        mGridItemTextSelectedColor = res.getColor(R.color.category_list_item_text_selected, null);

        Bundle bundle = getArguments();
        if (null != bundle) {
            mVod = bundle.getParcelable("param_vod");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Clog.r(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_season_list, container, false);
        mBackImageBgContainer = view.findViewById(R.id.back_image_bg);
        mBackImageBgContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Clog.r(TAG, "back click");
                getActivity().finish();
            }
        });

        view.setBackgroundColor(getResources().getColor(R.color.category_list_bg, null));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Clog.r(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // buildGridPresenter looks up its container through getView(), which is only set after
        // onCreateView returns, so it has to run here and not inside onCreateView.
        buildGridPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Clog.r(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Clog.r(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Clog.r(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Clog.r(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Clog.r(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Clog.r(TAG, "onDestroyView");
        super.onDestroyView();

        // Pairs with addOnLayoutChangeListener in buildGridPresenter; mGridView is set by then
        // because onViewCreated always runs before onDestroyView.
        mGridView.removeOnLayoutChangeListener(onLayoutChangeListener);
    }

    @Override
    public void onDestroy() {
        Clog.r(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Clog.r(TAG, "onDetach");
        super.onDetach();
    }

    private void buildGridPresenter() {
        // The first argument sets a small focus zoom on the focused row; false turns off the
        // dimming of rows that do not have focus.
        mGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL, false);
        mGridPresenter.setShadowEnabled(false);
        mGridPresenter.setKeepChildForeground(false);
        mGridPresenter.setNumberOfColumns(1);
        mGridPresenter.enableChildRoundedCorners(false);

        FrameLayout mContainer = (FrameLayout) getView().findViewById(R.id.grid_contaienr);
        // The presenter inflates the grid with mContainer as its parent but does not attach it;
        // addView further down does that.
        mGridViewHolder = mGridPresenter.onCreateViewHolder(mContainer);

        mGridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Clog.r(TAG, "onItemSelected item = " + item);
                // The position comes from the grid, not from the item, and is stored before the
                // outside listener runs, so getSelectedPosition already holds the new row inside
                // that callback.
                int position = mGridView.getSelectedPosition();

                gridOnItemSelected(position);
                if (mSelectedListener != null) {
                    mSelectedListener.onItemSelected(itemViewHolder, item, rowViewHolder, row);
                }
            }
        });
        mGridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                      Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                Clog.r(TAG, "onItemClicked item = " + item);
                if (mClickedListener != null) {
                    mClickedListener.onItemClicked(itemViewHolder, item, rowViewHolder, row);
                }

            }
        });
        mGridView = (VerticalGridView) mGridViewHolder.view;
        mGridView.setPadding(0, 0, 0, 0);
        mGridView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mGridView.setHasFixedSize(true);
        // Swallow drag moves so touch scrolling is disabled
        mGridView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Clog.r(TAG, "buildGridPresenter onTouch action = " + event.getAction());
                // Only moves are consumed; DOWN and UP still reach the grid, so a tap can still
                // select and click a row.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        mGridView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Returning true tells RecyclerView the fling was handled, so it starts no fling
                // scroll of its own.
                return true;
            }
        });

        int spacing = getResources().getDimensionPixelOffset(R.dimen.vod_season_list_item_vertical_spacing);
        mGridView.setVerticalSpacing(spacing);

        int width = getResources().getDimensionPixelOffset(R.dimen.vod_season_list_item_width);
        mGridView.setColumnWidth(width);

        // The grid fills the container's width while each row stays at the fixed column width set
        // above.
        ViewGroup.LayoutParams gridLp = mGridView.getLayoutParams();
        gridLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mGridView.setLayoutParams(gridLp);
        mGridView.addOnLayoutChangeListener(onLayoutChangeListener);

        mContainer.addView(mGridView);

        mAdapter = new ArrayObjectAdapter(new CategoryListItemPresenter(mGridItemBg,
                mGridItemHeight, mGridItemRightMargin, mGridItemTextLeftPadding, mGridItemTextFocusColor, mGridItemTextUnFocusColor,
                mGridItemSelectedBg, mGridItemTextSelectedColor));
        // A null or empty list leaves the adapter empty; setSeasonList fills it later and rebinds.
        if (null != mSeasonList && mSeasonList.size() > 0) {
            int i;
            for (i = 0; i < mSeasonList.size(); i++) {
                mAdapter.add(mSeasonList.get(i));
            }
        }
        mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
        // Reapplies a row chosen before the grid existed, for example by the history preselect in
        // setSeasonList.
        if (mSelectedPosition >= 0) {
            mGridView.setSelectedPosition(mSelectedPosition);
        }
    }

    private void gridOnItemSelected(int position) {
        // The check only avoids a redundant write; the result is always that mSelectedPosition
        // equals the grid position.
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
        }
    }

    public void setSelectedListener(OnItemViewSelectedListener mSelectedListener) {
        this.mSelectedListener = mSelectedListener;
    }

    public void setClickedListener(OnItemViewClickedListener mClickedListener) {
        this.mClickedListener = mClickedListener;
    }

    public VerticalGridPresenter getGridPresenter() {
        return mGridPresenter;
    }

    public VerticalGridPresenter.ViewHolder getGridViewHolder() {
        return mGridViewHolder;
    }

    public VerticalGridView getGridView() {
        return mGridView;
    }

    public OnItemViewSelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public OnItemViewClickedListener getClickedListener() {
        return mClickedListener;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public ArrayList<CategoryListData> getSeasonList() {
        return mSeasonList;
    }

    /**
     * Each call replaces the adapter rather than changing the old one. The new adapter is bound at
     * once if the presenter exists; otherwise buildGridPresenter rebuilds it from mSeasonList.
     * Example: with three seasons and the newest history entry carrying the season id of the
     * second one, mSelectedPosition becomes 1 and the grid selects that row if it is already
     * built.
     */
    public void setSeasonList(ArrayList<CategoryListData> data) {
        mSeasonList = data;

        mAdapter = new ArrayObjectAdapter(new CategoryListItemPresenter(mGridItemBg,
                mGridItemHeight, mGridItemRightMargin, mGridItemTextLeftPadding, mGridItemTextFocusColor, mGridItemTextUnFocusColor,
                mGridItemSelectedBg, mGridItemTextSelectedColor));
        if (null != mSeasonList && mSeasonList.size() > 0) {
            int i;
            for (i = 0; i < mSeasonList.size(); i++) {
                mAdapter.add(mSeasonList.get(i));
            }
        }
        if (null != mGridPresenter) {
            mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
        } else {
            Clog.r(TAG, "pending season list update cause by presenter not ready yet");
        }

        // Preselect the season of the most recently watched history entry
        if (ConnectionsManager.getInstance().isXtreamCode()) {
            VodHistoryItemData lastHistory = findLatestHistoryByVodId(mVod);

            // With no history for this VOD, mSelectedPosition keeps whatever value it had before.
            if (lastHistory != null) {
                int i;
                for (i = 0; i < mAdapter.size(); i++) {
                    CategoryListData seasonCtg = (CategoryListData) mAdapter.get(i);
                    // The first season whose id matches wins. If the grid is not built yet,
                    // buildGridPresenter applies mSelectedPosition later.
                    if (seasonCtg.getSeasonId().equals(lastHistory.getSeasonId())) {
                        mSelectedPosition = i;
                        if (mGridView != null) {
                            mGridView.setSelectedPosition(mSelectedPosition);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Scans the full history list from VodManager and keeps the entry whose id equals the VOD's id
     * and whose record time is largest. Because the test is strictly "less than", a tie keeps the
     * entry met first: for matching times 100, 250 and 250, the first 250 entry is returned. It
     * returns null for a null VOD, an empty list or no match.
     */
    private VodHistoryItemData findLatestHistoryByVodId(VodItemBase vod) {
        VodHistoryItemData latestHistory = null;
        if (vod == null) {
            return null;
        }
        // The cast is unchecked; the elements are then used as VodHistoryItemData in the loop
        // below.
        List<VodHistoryItemData> fullList = (List<VodHistoryItemData>)
                                VodManager.get().getHistoryVodFullList(true);
        if (null != fullList && fullList.size() > 0) {
            for (VodHistoryItemData history: fullList) {
                if (vod.getId().equals(history.getId())) {
                    if (latestHistory == null ||
                            latestHistory.getRecordTime() < history.getRecordTime()) {
                        latestHistory = history;
                    }
                }
            }
        }

        return latestHistory;
    }

    // Request focus once the grid is first laid out with a non-empty size
    View.OnLayoutChangeListener onLayoutChangeListener = (v, left, top, right, bottom,
                                                          oldLeft, oldTop, oldRight,
                                                          oldBottom) -> {
        Rect oRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
        Rect nRect = new Rect(left, top, right, bottom);
        // Rect.isEmpty is true when width or height is zero or less, so an old box of 0,0,0,0
        // followed by 0,0,400,900 requests focus. This also fires again whenever the grid
        // collapses to an empty size and then grows back.
        if (oRect.isEmpty() && !nRect.isEmpty()) {
            v.requestFocus();
        }
    };
}
