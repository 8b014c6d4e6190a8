/*
 * Shows a single-column leanback list of categories and passes selection and click events to
 * listeners set by the host. onCreate reads the category list from the "category" argument and
 * resolves the item styling resources. onViewCreated then builds a VerticalGridPresenter and
 * creates its grid view inside the container. It blocks touch scrolling and flings, fills an
 * ArrayObjectAdapter from the list and binds it. setCategoryList rebuilds the adapter and rebinds,
 * so it needs the presenter that onViewCreated creates. Apart from logging, the lifecycle
 * overrides only call through to their super methods.
 */
package tv.solvinia.mytvonline.vod.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import tv.solvinia.mytvonline.leanback.presenter.CategoryListItemPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.VodListActivity;
import tv.solvinia.mytvonline.vod.model.CategoryListData;

public class VodDepth2GroupListFragment extends Fragment {

    /**
     * Cast in onCreate, so a host activity of another type fails there with a ClassCastException.
     */
    private VodListActivity mParentActivity;
    private VodDepth2GroupListFragment mInstance;
    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;

    private VerticalGridView mGridView;
    private OnItemViewSelectedListener mSelectedListener;
    private OnItemViewClickedListener mClickedListener;
    /**
     * -1 until the first selection event arrives from the grid.
     */
    private int mSelectedPosition = -1;

    private ArrayObjectAdapter mAdapter;
    private ArrayList<CategoryListData> mCategoryList;

    /**
     * These styling values are resolved once in onCreate and handed to each new
     * CategoryListItemPresenter, both at build time and in setCategoryList.
     */
    private Drawable mGridItemBg;
    private int mGridItemHeight;
    private int mGridItemRightMargin;
    private int mGridItemTextLeftPadding;
    private int mGridItemTextFocusColor;
    private int mGridItemTextUnFocusColor;

    @Override
    public void onAttach(@NonNull Context context) {
        Clog.d("VodDepth2GroupListFragment", "onAttach");

        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Clog.d("VodDepth2GroupListFragment", "onCreate");

        super.onCreate(savedInstanceState);
        mParentActivity = (VodListActivity) getActivity();

        mInstance = this;

        if (getArguments() != null) {
            // getParcelableArrayList returns null when the key is absent, and later code treats a
            // null list as empty.
            mCategoryList = getArguments().getParcelableArrayList("category");
        }

        Resources res = getResources();
        mGridItemBg = res.getDrawable(R.drawable.shape_depth2_category_item_bg, null);
        mGridItemRightMargin = res.getDimensionPixelOffset(R.dimen.vod_group_list_right_margin);
        mGridItemHeight = res.getDimensionPixelOffset(R.dimen.vod_group_list_item_height);
        mGridItemTextLeftPadding = res.getDimensionPixelOffset(R.dimen.vod_group_list_item_text_padding_left);
        mGridItemTextFocusColor = res.getColor(R.color.category_depth2_list_item_text_focus_ffffff, null);
        mGridItemTextUnFocusColor = res.getColor(R.color.category_depth2_list_item_text_unfocus, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Clog.d("VodDepth2GroupListFragment", "onCreateView");

        LayoutInflater lif = inflater;
        View v = lif.inflate(R.layout.fragment_vod_depth2_group_list, container, false);
        v.setBackgroundColor(getResources().getColor(R.color.category_depth2_list_bg, null));
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Clog.d("VodDepth2GroupListFragment", "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        buildGridPresenter();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Clog.d("VodDepth2GroupListFragment", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Clog.d("VodDepth2GroupListFragment", "onStart");

        super.onStart();
    }

    @Override
    public void onResume() {
        Clog.d("VodDepth2GroupListFragment", "onResume");

        super.onResume();
    }

    @Override
    public void onPause() {
        Clog.d("VodDepth2GroupListFragment", "onPause");

        super.onPause();
    }

    @Override
    public void onStop() {
        Clog.d("VodDepth2GroupListFragment", "onStop");

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Clog.d("VodDepth2GroupListFragment", "onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Clog.d("VodDepth2GroupListFragment", "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Clog.d("VodDepth2GroupListFragment", "onDetach");

        super.onDetach();
    }

    private void buildGridPresenter() {
        // Uses a small zoom on focus and no focus dimmer.
        mGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL, false);
        mGridPresenter.setShadowEnabled(false);
        mGridPresenter.setKeepChildForeground(false);
        // A single column makes the grid behave as a vertical list.
        mGridPresenter.setNumberOfColumns(1);
        mGridPresenter.enableChildRoundedCorners(false);

        FrameLayout frameLayout = getView().findViewById(R.id.grid_contaienr);
        // Creates the grid view without attaching it. It is added to frameLayout further down.
        mGridViewHolder = mGridPresenter.onCreateViewHolder(frameLayout);

        mGridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Clog.d("VodDepth2GroupListFragment", "onItemSelected item = " + item);

                // The position is read from the grid view, because the callback supplies the item
                // rather than its index. mGridView is assigned below, but selection events only
                // fire after binding, by which point it is set.
                int selectedPosition = mGridView.getSelectedPosition();
                gridOnItemSelected(selectedPosition);

                if (mSelectedListener != null) {
                    mSelectedListener.onItemSelected(itemViewHolder, item, rowViewHolder, row);
                }
            }
        });

        mGridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Clog.d("VodDepth2GroupListFragment", "onItemClicked item = " + item);

                if (mClickedListener != null) {
                    mClickedListener.onItemClicked(itemViewHolder, item, rowViewHolder, row);
                }
            }
        });

        mGridView = (VerticalGridView) mGridViewHolder.view;
        mGridView.setPadding(0, 0, 0, 0);
        mGridView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mGridView.setHasFixedSize(true);

        // Move gestures and flings are consumed so the list does not scroll by touch.
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Clog.d("VodDepth2GroupListFragment", "buildGridPresenter onTouch action = " + event.getAction());
                // Only ACTION_MOVE is consumed. Down and up events pass through, so taps and focus
                // changes still reach the items.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        mGridView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Claiming every fling stops the RecyclerView from starting any fling scroll.
                return true;
            }
        });
        
        int verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.vod_group_list_item_vertical_spacing);
        mGridView.setVerticalSpacing(verticalSpacing);
        int itemWidth = getResources().getDimensionPixelOffset(R.dimen.vod_group_list_item_width);
        mGridView.setColumnWidth(itemWidth);

        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        // The presenter's view gets MATCH_PARENT width, so the column fills the container
        // horizontally.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mGridView.setLayoutParams(params);

        frameLayout.addView(mGridView);

        mAdapter = new ArrayObjectAdapter(new CategoryListItemPresenter(mGridItemBg, mGridItemHeight, mGridItemRightMargin, mGridItemTextLeftPadding,
                mGridItemTextFocusColor, mGridItemTextUnFocusColor));

        // A null or empty list leaves the adapter empty, and an empty list is still bound.
        if (mCategoryList != null && mCategoryList.size() > 0) {
            for (int i = 0; i < mCategoryList.size(); i++) {
                mAdapter.add(mCategoryList.get(i));
            }
        }

        // Binding attaches the adapter to the grid, which creates the item views through
        // CategoryListItemPresenter.
        mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
    }

    /**
     * Only records the index. Nothing else reacts to the change.
     */
    private void gridOnItemSelected(int position) {
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
        }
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

    /**
     * Stays -1 until an item is selected, and it is not reset when the list is replaced.
     */
    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Counts the stored list, returning 0 when it is null. The count can differ from what is shown
     * if the list is changed after binding.
     */
    public int getCategoryTotalCount() {
        if (mCategoryList == null) {
            return 0;
        }
        return mCategoryList.size();
    }

    /**
     * Returns the list object itself, so changes by the caller affect this fragment's stored list
     * but not the bound adapter.
     */
    public ArrayList<CategoryListData> getCategoryList() {
        return mCategoryList;
    }

    /**
     * Requires onViewCreated to have run, because it uses mGridPresenter and mGridViewHolder. A
     * fresh adapter replaces the old one instead of clearing it, and rebinding swaps the grid's
     * contents in one step.
     */
    public void setCategoryList(ArrayList<CategoryListData> vodCategoryList) {
        mCategoryList = vodCategoryList;

        mAdapter = new ArrayObjectAdapter(new CategoryListItemPresenter(mGridItemBg, mGridItemHeight, mGridItemRightMargin, mGridItemTextLeftPadding,
                mGridItemTextFocusColor, mGridItemTextUnFocusColor));

        if (mCategoryList != null && mCategoryList.size() > 0) {
            for (int i = 0; i < mCategoryList.size(); i++) {
                mAdapter.add(mCategoryList.get(i));
            }
        }

        mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
    }
}
