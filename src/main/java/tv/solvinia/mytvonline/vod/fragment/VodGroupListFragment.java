/*
 * Shows VOD categories as a single-column Leanback list with a menu button above it, for use
 * inside VodListActivity. onCreate loads the item styling, and onViewCreated builds a
 * VerticalGridPresenter whose grid view is configured and placed into the layout's container.
 * Categories arrive through setCategoryList, which can run before or after the view exists,
 * because each path builds the adapter from mCategoryList. Selection and click events update local
 * state and are then forwarded to listeners supplied by the host. A layout listener gives the grid
 * focus on its first layout and, on later layouts, applies a pending "reserved" category position,
 * while touch drags and flings are swallowed so the list moves only through selection.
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

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.leanback.presenter.CategoryListItemPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.VodListActivity;
import tv.solvinia.mytvonline.vod.model.CategoryListData;

public class VodGroupListFragment extends Fragment {

    public static final String TAG = "VodGroupListFragment";

    /**
     * Host-supplied listeners that are called after the fragment's own handling; while they are
     * null, events are handled locally and not forwarded.
     */
    private OnItemViewSelectedListener mSelectedListener;
    private OnItemViewClickedListener mClickedListener;

    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private VerticalGridView mGridView;
    private VodGroupListFragment mInstance;

    /**
     * Styling values read once in onCreate and passed to every CategoryListItemPresenter that is
     * created, so they must be loaded before buildGridPresenter or setCategoryList builds an
     * adapter.
     */
    private Drawable mGridItemBg;
    private int mGridItemHeight;
    private int mGridItemRightMargin;
    private int mGridItemTextUnFocusColor;
    private int mGridItemTextFocusColor;
    private int mGridItemTextLeftPadding;

    /**
     * Stays -1 until the grid reports its first selection; it is updated only from selection
     * callbacks.
     */
    private int mSelectedPosition = -1;
    private ArrayObjectAdapter mAdapter;
    private ArrayList<CategoryListData> mCategoryList;
    /**
     * Category position waiting to be selected on a later layout pass; -1 means nothing is
     * pending.
     */
    private int reservedCategory = -1;
    private VodListActivity mParentActivity;

    private MenuIconButton mMenuBtnContainer;
    private MenuIconButton mHistoryBtnContainer;

    public VodGroupListFragment() {

    }

    @Override
    public void onAttach(Context context) {
        Clog.r(TAG, "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        Clog.r(TAG, "onCreate");
        super.onCreate(savedInstance);

        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        mParentActivity = (VodListActivity) getActivity();
        mInstance = this;

        /* Initialize Resouce Value */
        Resources res = getResources();
        // Loaded here because onCreate runs before onViewCreated, where buildGridPresenter hands
        // these values to the item presenter.
        mGridItemBg = res.getDrawable(R.drawable.shape_category_item_bg_008eff, null);
        mGridItemRightMargin = res.getDimensionPixelOffset(R.dimen.vod_group_list_right_margin);
        mGridItemHeight = res.getDimensionPixelOffset(R.dimen.vod_group_list_item_height);
        mGridItemTextLeftPadding = res.getDimensionPixelOffset(R.dimen.vod_group_list_item_text_padding_left);
        mGridItemTextFocusColor = res.getColor(R.color.category_list_item_text_focus_ffffff, null);
        mGridItemTextUnFocusColor = res.getColor(R.color.category_list_item_text_unfocus, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Clog.r(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_vod_group_list, container, false);

        mMenuBtnContainer = view.findViewById(R.id.menu_container);
        mMenuBtnContainer.setIcon(R.drawable.ic_menu);
        mMenuBtnContainer.setText(getString(R.string.vod_group_list_title_menu_text));
        mMenuBtnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showMainMenuDialog(getActivity().getSupportFragmentManager());
            }
        });

        // The history button is made unfocusable and disabled, so D-pad navigation skips it.
        mHistoryBtnContainer = view.findViewById(R.id.history_container);
        mHistoryBtnContainer.setFocusable(false);
        mHistoryBtnContainer.setFocusableInTouchMode(false);
        mHistoryBtnContainer.setEnabled(false);

        view.setBackgroundColor(getResources().getColor(R.color.category_list_bg, null));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Clog.r(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view only after onCreateView has returned, and buildGridPresenter
        // needs it, so the grid is built here.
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

        // Paired with addOnLayoutChangeListener in buildGridPresenter, so the listener does not
        // stay registered on a grid that belongs to a discarded view.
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

        // Small zoom on the focused item, with the focus dimmer turned off.
        mGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL, false);
        mGridPresenter.setShadowEnabled(false);
        mGridPresenter.setKeepChildForeground(false);
        // A single column turns the grid into a plain vertical list.
        mGridPresenter.setNumberOfColumns(1);
        mGridPresenter.enableChildRoundedCorners(false);

        FrameLayout view = (FrameLayout)getView().findViewById(R.id.grid_contaienr);
        // This creates the grid view without attaching it; it is added to the container only after
        // the configuration below.
        mGridViewHolder = mGridPresenter.onCreateViewHolder(view);

        mGridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Clog.r(TAG, "onItemSelected item = " + item);

                // The position is read from the grid rather than derived from the item, then
                // stored before forwarding, so a forwarded listener that calls getSelectedPosition
                // sees the new value.
                int position = mGridView.getSelectedPosition();
                gridOnItemSelected(position);

                if (mSelectedListener != null) {
                    mSelectedListener.onItemSelected(itemViewHolder, item, rowViewHolder, row);
                }
            }
        });
        mGridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Clog.r(TAG, "onItemClicked item = " + item);

                if (mClickedListener != null) {
                    mClickedListener.onItemClicked(itemViewHolder, item, rowViewHolder, row);
                }
            }
        });


        mGridView = (VerticalGridView) mGridViewHolder.view;
        mGridView.setPadding(0, 0, 0, 0);
        mGridView.addOnLayoutChangeListener(onLayoutChangeListener);
        mGridView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mGridView.setHasFixedSize(true);
        // Consume move events so the list does not scroll by touch drag
        mGridView.setOnTouchListener((v, event) -> {
            Clog.r(TAG, "buildGridPresenter onTouch action = " + event.getAction());
            // Only moves are consumed; DOWN and UP return false so taps still reach the items and
            // clicks work.
            if (MotionEvent.ACTION_MOVE == event.getAction()) {
                return true;
            } else {
                return false;
            }
        });
        // Returning true reports the fling as handled, so RecyclerView never starts a fling
        // scroll.
        mGridView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                return true;
            }
        });
        int verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.vod_group_list_item_vertical_spacing);
        mGridView.setVerticalSpacing(verticalSpacing);

        int columnWidth = getResources().getDimensionPixelOffset(R.dimen.vod_group_list_item_width);
        mGridView.setColumnWidth(columnWidth);

        // MATCH_PARENT overrides the width from the presenter's layout params, so the grid fills
        // the container while setColumnWidth sets each item's width.
        ViewGroup.LayoutParams layoutParams = mGridView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mGridView.setLayoutParams(layoutParams);

        view.addView(mGridView);

        // Covers a list set through setCategoryList before the view existed, when no presenter was
        // available to bind it.
        mAdapter = new ArrayObjectAdapter(new CategoryListItemPresenter(mGridItemBg, mGridItemHeight, mGridItemRightMargin, mGridItemTextLeftPadding,
                mGridItemTextFocusColor, mGridItemTextUnFocusColor));
        if ((mCategoryList != null) && (mCategoryList.size() > 0)) {
            for (int i = 0; i < mCategoryList.size(); i++) {
                mAdapter.add(mCategoryList.get(i));
            }
        }

        // Binding attaches mAdapter to the grid; after this, setCategoryList rebinds directly.
        mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
    }

    /**
     * Only records the position; nothing else depends on the change check.
     */
    private void gridOnItemSelected(int position) {
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
        }
    }

    public int getReservedCategory() {
        return reservedCategory;
    }

    public void setReservedCategory(int reservedCategory) {
        this.reservedCategory = reservedCategory;
    }

    public void setSelectedListener(OnItemViewSelectedListener listener) {
        mSelectedListener = listener;
    }

    public void setClickedListener(OnItemViewClickedListener listener) {
        mClickedListener = listener;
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

    /**
     * A list that was never set counts as 0 categories.
     */
    public int getCategoryTotalCount() {
        if (mCategoryList == null)
            return 0;
        return mCategoryList.size();
    }

    public ArrayList<CategoryListData> getCategoryList() {
        return mCategoryList;
    }

    /**
     * Builds a new adapter instead of clearing the old one. Before onViewCreated, mGridPresenter
     * is null, so the list is only stored and buildGridPresenter binds it later.
     */
    public void setCategoryList(ArrayList<CategoryListData> categoryList) {
        mCategoryList = categoryList;

        mAdapter = new ArrayObjectAdapter(new CategoryListItemPresenter(mGridItemBg, mGridItemHeight, mGridItemRightMargin, mGridItemTextLeftPadding,
                mGridItemTextFocusColor, mGridItemTextUnFocusColor));
        if ((mCategoryList != null) && (mCategoryList.size() > 0)) {
            for (int i = 0; i < mCategoryList.size(); i++) {
                mAdapter.add(mCategoryList.get(i));
            }
        }
        if (mGridPresenter != null) {
            mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
        }
    }

    /**
     * Needs the grid to exist (after onViewCreated), otherwise it throws NullPointerException.
     * mSelectedPosition is not set here; it changes only when the grid reports the selection.
     */
    public void setSelectedPosition(int position) {
        mGridView.setSelectedPosition(position);
    }

    // Requests focus on first layout, otherwise applies a pending reserved category selection
    View.OnLayoutChangeListener onLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
        Rect newRect = new Rect(left, top, right, bottom);
        // On the first layout the old bounds are all zero and therefore empty, so the grid takes
        // focus, and the reserved category is skipped on that pass because of the else-if.
        if (oldRect.isEmpty() && !newRect.isEmpty()) {
            v.requestFocus();
        } else if (mGridView.getAdapter() != null) {
            // Example: with reservedCategory 3 and 10 items, position 3 is selected and the
            // reservation is cleared. With reservedCategory 12 and 10 items, it stays pending
            // until a layout with more than 12 items. A value of -1 passes this bound and is
            // filtered by the check below.
            if (mGridView.getAdapter().getItemCount() > 0 && reservedCategory < mGridView.getAdapter().getItemCount()) {
                if (-1 != reservedCategory) {
                    setSelectedPosition(reservedCategory);
                    reservedCategory = -1;
                }
            }
        }
    };
}
