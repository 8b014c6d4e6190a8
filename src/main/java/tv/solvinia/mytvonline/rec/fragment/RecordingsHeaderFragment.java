/*
 * Shows a one-column leanback grid of recording header entries under a title bar that holds a menu
 * icon and a sort-order button, and passes grid selection and clicks on to listeners set from
 * outside. The host activity is cast to RecordingsBrowseActivity in onCreate. Choosing a new sort
 * in the list dialog stores its index in RecordingsManager, relabels the button and asks that
 * activity to reload recordings. The grid presenter and its view holder are built only in
 * onViewCreated, so setListData and setFocusFirstItem depend on the view having been created.
 * D-pad left/right and the menu key are handled in dispatchKeyEvent from IDispatchKeyEvent.
 */
package tv.solvinia.mytvonline.rec.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.util.ArrayList;

import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.view.CommonMenuTitleView;
import tv.solvinia.mytvonline.leanback.presenter.RecordingsHeaderPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.rec.RecordingsBrowseActivity;
import tv.solvinia.mytvonline.rec.RecordingsManager;
import tv.solvinia.mytvonline.rec.model.RecordingsHeaderData;

public class RecordingsHeaderFragment extends Fragment implements IDispatchKeyEvent {

    /**
     * Last list given to setListData. It is null until then, and buildGridPresenter copies it into
     * the adapter if it was already set.
     */
    private ArrayList<RecordingsHeaderData> mHeaderList;

    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private VerticalGridPresenter mGridPresenter;
    private ArrayObjectAdapter mAdapter;
    private VerticalGridView mGridView;

    private CommonMenuTitleView mCommonTitleView;

    private RecordingsBrowseActivity mParentActivity;
    private RecordingsHeaderFragment mInstance;
    /**
     * Stays -1 until the grid reports its first selection.
     */
    private int mSelectedPosition = -1;

    private Drawable mGridItemBg;
    /**
     * Pixel sizes read once in onCreate and passed to every RecordingsHeaderPresenter this
     * fragment creates.
     */
    private int mGridItemRightMargin, mGridItemHeight, mGridItemTextLeftPadding;
    private int mGridItemTextFocusColor, mGridItemTextUnFocusColor;
    private OnItemViewSelectedListener mSelectedListener;
    private OnItemViewClickedListener mClickedListener;

    /**
     * One entry per string in the sort_by_list array, so an entry's index equals the sort value
     * kept in RecordingsManager.
     */
    private ArrayList<ListDialogItem> mSortList = null;
    private RelativeLayout mSortByBtnContainer;
    private TextView mSortByValueText = null;
    /**
     * Found on the first focus change of the sort container and reused after that.
     */
    private TextView mSortBtnText = null;

    @Override
    public void onAttach(Context context) {
        Clog.r("RecordingsHeaderFragment","onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Clog.r("RecordingsHeaderFragment","onCreate");
        super.onCreate(savedInstanceState);

        // The cast throws if another activity hosts this fragment.
        mParentActivity = (RecordingsBrowseActivity)getActivity();
        mInstance = this;

        Resources resources = getResources();
        // Resources are read here, before onCreateView, so that both buildGridPresenter and
        // setListData can build presenters from the cached values.
        mGridItemBg = resources.getDrawable(R.drawable.shape_category_item_bg_008eff, null);

        mGridItemRightMargin = resources.getDimensionPixelOffset(R.dimen.vod_group_list_right_margin);
        mGridItemHeight = resources.getDimensionPixelOffset(R.dimen.vod_group_list_item_height);
        mGridItemTextLeftPadding = resources.getDimensionPixelOffset(R.dimen.vod_group_list_item_text_padding_left);

        mGridItemTextFocusColor = resources.getColor(R.color.category_list_item_text_focus_ffffff, null);
        mGridItemTextUnFocusColor = resources.getColor(R.color.category_list_item_text_unfocus, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Clog.r("RecordingsHeaderFragment","onCreateView");
        View view = inflater.inflate(R.layout.fragment_recordings_header_list, container, false);
        view.setBackgroundColor(getResources().getColor(R.color.category_list_bg, null));

        initMenuTitle(view);

        return view;
    }

    private void initMenuTitle(View view) {
        mCommonTitleView = view.findViewById(R.id.header_title_container);
        mCommonTitleView.hideTitle();
        mCommonTitleView.setTitleEventListener(new CommonMenuTitleView.ITitleEventListener() {
            @Override
            public void onIconBtnClicked() {
                Clog.r("RecordingsHeaderFragment","menu click");
                DialogUtils.showMainMenuDialog(getActivity().getSupportFragmentManager());
            }
        });

        // set sort by button
        mSortList = new ArrayList<>();
        Resources res = getActivity().getResources();
        String[] sortStrs = res.getStringArray(R.array.sort_by_list);
        for (int i = 0; i < sortStrs.length; i++) {
            // Each item gets its array index as its first argument, so a position picked in the
            // dialog lines up with a sort index.
            ListDialogItem item = new ListDialogItem(i, 1, sortStrs[i]);
            mSortList.add(item);
        }
        // Only marks the stored sort as selected when it is within range. For example, with 3
        // entries a stored value of 3 marks nothing.
        if (mSortList.size() > RecordingsManager.getInstance().getSortBy())
            mSortList.get(RecordingsManager.getInstance().getSortBy()).setSelected(true);

        mSortByBtnContainer = mCommonTitleView.findViewById(R.id.sort_btn_container);

        TextView sortByLabel = mCommonTitleView.findViewById(R.id.sort_by_title);
        sortByLabel.setText(getString(R.string.sort_by) + ": ");

        mSortByValueText = mCommonTitleView.findViewById(R.id.sort_by_value);
        refreshSortByValue();
        mSortByBtnContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The lookup is made on the focused container itself, which holds the value text.
                if(mSortBtnText == null)
                    mSortBtnText = view.findViewById(R.id.sort_by_value);
                // Copies the container's focus into the text's selected state, so selected-state
                // styling follows focus.
                mSortBtnText.setSelected(hasFocus);
            }
        });
        mSortByBtnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Clog.r("RecordingsHeaderFragment","sort click");

                // The dialog opens with the current sort index as its chosen position, and its
                // callback receives the position the user picks.
                ListDialog listDialog = new ListDialog(getString(R.string.sort_by),
                        null, null, mSortList,
                        RecordingsManager.getInstance().getSortBy(),
                        new CommonDialog.IButtonEventListener() {
                            @Override
                            public void onButtonClicked(int btnPos) {
                                // Picking the sort that is already active returns early, so no
                                // reload is triggered.
                                if(btnPos == RecordingsManager.getInstance().getSortBy())
                                    return;

                                // The new index is stored before the label refresh and reload so
                                // that both see it.
                                RecordingsManager.getInstance().setSortBy(btnPos);
                                refreshSortByValue();
                                mParentActivity.loadRecordingsData(true);
                            }
                        });
                listDialog.showDialog(getActivity().getSupportFragmentManager(), "ListDialog", getActivity());
            }
        });
    }

    private void refreshSortByValue() {
        // The label is the text of the list entry at the stored sort index.
        mSortByValueText.setText(mSortList.get(RecordingsManager.getInstance().getSortBy()).getStrValue1());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Clog.r("RecordingsHeaderFragment","onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Built here rather than in onCreateView because buildGridPresenter uses getView(), which
        // is only set after onCreateView returns.
        buildGridPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Clog.r("RecordingsHeaderFragment","onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Clog.r("RecordingsHeaderFragment","onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Clog.r("RecordingsHeaderFragment","onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Clog.r("RecordingsHeaderFragment","onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Clog.r("RecordingsHeaderFragment","onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Clog.r("RecordingsHeaderFragment","onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Clog.r("RecordingsHeaderFragment","onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Clog.r("RecordingsHeaderFragment","onDetach");
        super.onDetach();
    }

    private void buildGridPresenter() {
        // Small zoom on focus and no focus dimmer.
        mGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL, false);
        mGridPresenter.setShadowEnabled(false);
        mGridPresenter.setKeepChildForeground(false);
        // A single column makes the grid act as a vertical list.
        mGridPresenter.setNumberOfColumns(1);
        mGridPresenter.enableChildRoundedCorners(false);

        FrameLayout gridContainer = getView().findViewById(R.id.grid_container);
        mGridViewHolder = mGridPresenter.onCreateViewHolder(gridContainer);
        mGridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Clog.r("RecordingsHeaderFragment","onItemSelected item = " + item);
                // The position is read from the grid itself, not from the item, and is then
                // recorded before the outside listener is told.
                int position = mGridView.getSelectedPosition();
                gridOnItemSelected(position);
                if (mSelectedListener != null) {
                    mSelectedListener.onItemSelected(
                            itemViewHolder, item,
                            rowViewHolder, row);
                }
            }
        });
        mGridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Clog.r("RecordingsHeaderFragment","onItemClicked item = " + item);
                if (mClickedListener != null) {
                    mClickedListener.onItemClicked(itemViewHolder, item, rowViewHolder, row);
                }
            }
        });

        // The cast relies on the holder's view being the grid view itself.
        mGridView = (VerticalGridView)mGridViewHolder.view;
        mGridView.setPadding(0, 0, 0, 0);
        mGridView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mGridView.setHasFixedSize(true);

        int mVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.vod_group_list_item_vertical_spacing);
        mGridView.setVerticalSpacing(mVerticalSpacing);

        // The column width comes from a dimension, while the grid's own layout width is stretched
        // to its parent.
        int gridWidth = getResources().getDimensionPixelOffset(R.dimen.recordings_header_view_width);
        mGridView.setColumnWidth(gridWidth);
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mGridView.setLayoutParams(params);

        mGridView.requestFocus();

        // The holder's view is created against gridContainer, and adding it here puts it on
        // screen.
        gridContainer.addView(mGridView);

        mAdapter = new ArrayObjectAdapter(
                new RecordingsHeaderPresenter(
                        mGridItemBg, mGridItemHeight, mGridItemRightMargin, mGridItemTextLeftPadding,
                        mGridItemTextFocusColor, mGridItemTextUnFocusColor));

        // Headers set before the view existed are shown now. A null or empty list leaves the
        // adapter empty.
        if(mHeaderList != null && mHeaderList.size() > 0) {
            for(int i = 0; i < mHeaderList.size(); i++)
                mAdapter.add(mHeaderList.get(i));
        }
        // Binding connects the adapter to the grid.
        mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
   }

    private void gridOnItemSelected(int position) {
        // A repeated report of the same position changes nothing. For example, 2 followed by 2
        // keeps 2, and 2 followed by 5 stores 5.
        if (position == mSelectedPosition) {
            return;
        }
        mSelectedPosition = position;
    }

    public void setSelectedListener(OnItemViewSelectedListener listener) {
        this.mSelectedListener = listener;
    }

    public void setClickedListener(OnItemViewClickedListener listener) {
        this.mClickedListener = listener;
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

    public ArrayList<RecordingsHeaderData> getHeaderList() {
        return mHeaderList;
    }

    public void setListData(ArrayList<RecordingsHeaderData> headerList) {
        // When the fragment is not attached, the list is dropped and is not kept for later.
        if(!isAdded())
            return;

        mHeaderList = headerList;

        // A fresh adapter is built on each call instead of clearing the old one, and rebinding
        // below swaps the grid's contents. A null or empty list binds an empty adapter.
        mAdapter = new ArrayObjectAdapter(
                new RecordingsHeaderPresenter(
                        mGridItemBg, mGridItemHeight, mGridItemRightMargin, mGridItemTextLeftPadding,
                        mGridItemTextFocusColor, mGridItemTextUnFocusColor));

        if(mHeaderList != null && mHeaderList.size() > 0) {
            for(int i = 0; i < mHeaderList.size(); i++)
                mAdapter.add(mHeaderList.get(i));
        }
        mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
    }

    public void setFocusFirstItem() {
        // Focus is cleared from the title icon and the sort button before the grid asks for it.
        if (mCommonTitleView.hasIconBtnFocus())
            mCommonTitleView.clearIconBtnFocus();
        if (mSortByBtnContainer.hasFocus())
            mSortByBtnContainer.clearFocus();
        mGridView.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Only key-down events are handled, so key-up events fall through to false.
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Left is consumed in every case. On the sort button it moves focus to the menu
                // icon, and elsewhere it does nothing.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(mSortByBtnContainer != null && mSortByBtnContainer.hasFocus()) {
                        mSortByBtnContainer.clearFocus();
                        mCommonTitleView.requestIconBtnFocus();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right is consumed only while the sort button has focus. Otherwise it falls
                    // out of the switch unhandled.
                    if(mSortByBtnContainer != null && mSortByBtnContainer.hasFocus())
                        return true;
                    break;
                case KeyEvent.KEYCODE_MENU:
                    // The menu key opens the same main menu dialog as the title icon.
                    DialogUtils.showMainMenuDialog(getActivity().getSupportFragmentManager());
                    return true;
            }
        }
        // Any key not consumed above is reported as unhandled.
        return false;
    }
}
