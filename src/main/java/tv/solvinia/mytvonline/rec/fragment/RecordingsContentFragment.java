/*
 * Shows recordings as Leanback rows, one row per run of consecutive items that share a header, and
 * handles playback, per-row checking for deletion, and dimming of rows. setListData must run after
 * the fragment is added; it stores the flat list and rebuilds the adapter, and the click,
 * selection and key handlers then work on that adapter and on its selected row. Selection changes
 * record the focused item and the row's presenters, which the mode switches and select-all use to
 * rebind the current row while keeping its column. Select-all and Delete buttons, bound once,
 * reflect the check state of the selected row. A storage listener that lives as long as the view
 * finishes the activity when the recordings volume starts ejecting.
 */
package tv.solvinia.mytvonline.rec.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.config.DeviceType;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.manager.NetworkStatusManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.FuncIcon;
import tv.solvinia.mytvonline.leanback.presenter.RecordingsContentPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.rec.RecordingsBrowseActivity;
import tv.solvinia.mytvonline.rec.RecordingsManager;
import tv.solvinia.mytvonline.rec.model.RecordingsContentData;
import tv.solvinia.mytvonline.rec.view.RecordingsContentCardView;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class RecordingsContentFragment extends BrowseSupportFragment {
    /**
     * One presenter per item of the last selected row, rebuilt on each selection; a size above one
     * decides whether a rebind swaps in a temporary item animator.
     */
    private ArrayList<RecordingsContentPresenter> mSelectedPresenterList = null;
    /**
     * Item last reported by the selection listener; its column position is read when switching
     * modes or selecting all, so a selection must have happened before those calls.
     */
    private RecordingsContentData mSelectedItemData = null;
    /**
     * Column to restore when the selected row is rebound; -1 or 0 means no restore, since the bind
     * only acts on values above zero.
     */
    private int mLastSelectedColumnPos = -1;
    private ArrayObjectAdapter mAdapter = null;
    /**
     * Row index seen by the last setRowPosition call with a header, used to widen the delayed
     * refresh to the previously selected row.
     */
    private int mLastSelectedPosition = 0;
    /**
     * Header passed to that call; refreshAllItemDim keeps the items of this header undimmed.
     */
    private String mLastSelectedHeader = null;
    /**
     * Flat list in display order; rows are built from runs of equal headers, so items of one
     * header must be contiguous to land in one row.
     */
    private ArrayList<RecordingsContentData> mListData = null;
    /**
     * Grid's own item animator, captured on the first temporary swap so it can be put back
     * afterwards.
     */
    private RecyclerView.ItemAnimator mItemAnimator = null;
    private Handler mHandler = new UiHandler(this);

    private LinearLayout mBottomButtonLayout = null;
    private FuncIcon mSelectAllBtn = null;
    private FuncIcon mDeleteBtn = null;
    /**
     * Bottom button clicks: function_btn1 runs select-all on the selected row, function_btn2 hands
     * deletion to the activity.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.function_btn1:
                    runSelectAllEvent();
                    break;

                case R.id.function_btn2:
                    // Delete does nothing when no item of the selected row is checked; otherwise
                    // the activity is told whether the whole row is checked.
                    if (isAllDeselected()) return;

                    ((RecordingsBrowseActivity) getActivity()).runDeleteEvent(isAllSelected());
                    break;
            }
        }
    };

    /**
     * Value the next Select-all press gives every item of the row: true checks all, false unchecks
     * all; refreshBottomButtons sets it to the opposite of whether the row is fully checked.
     */
    private boolean mIsAllSelectMode = true;
    private Drawable mCheckedIcon = null;
    private Drawable mUnCheckedIcon = null;

    /**
     * Message codes for UiHandler; arg1 carries the row index and, for item requests, arg2 the
     * item index.
     */
    private static final int HANDLER_REQ_ROW_POSITION = 0;
    private static final int HANDLER_REQ_ITEM_POSITION = 1;

    /**
     * Dispatches position requests to the fragment through a weak reference, so queued messages do
     * not hold the fragment strongly.
     */
    private static class UiHandler extends Handler {
        WeakReference<RecordingsContentFragment> weakHandler;

        UiHandler(RecordingsContentFragment handler) {
            weakHandler = new WeakReference<>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_REQ_ROW_POSITION:
                    weakHandler.get().handleSetRowPosition(msg.arg1);
                    break;

                case HANDLER_REQ_ITEM_POSITION:
                    weakHandler.get().handleSetItemPosition(msg.arg1, msg.arg2);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration is paired with unregisterStorage in onDestroyView, so the listener lives
        // exactly as long as the view.
        registerStorage();
        View vod_row_List = super.onCreateView(inflater, container, savedInstanceState);
        // Same wallpaper that setNormalMode puts back after delete mode sets a black background.
        vod_row_List.setBackground(MolUtils.getWallpaper(getContext()));
        return vod_row_List;
    }

    @Override
    public void onDestroyView() {
        unregisterStorage();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.mainmenu_recordings));
        setupUIElements();
        setupEventListeners();
        // One-shot: the listener removes itself on the first layout and only then asks the
        // activity to focus its header, so focus moves once the rows exist on screen.
        getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                ((RecordingsBrowseActivity) getActivity()).requestFocusHeader();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Headers are disabled at attach time, before the browse view is created, so only the rows
        // are shown.
        setHeadersState(BrowseSupportFragment.HEADERS_DISABLED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result whose request and result codes are both 924 carries an ended playback
        // path; anything else is ignored.
        if (924 != requestCode) {
            return;
        }
        if (924 != resultCode) {
            return;
        }
        // Stays empty when there are no extras or no ended_uri key, which skips the update below.
        String endedUri = "";
        if (null != data) {
            Bundle bundle = data.getExtras();
            if (null != bundle) {
                endedUri = bundle.getString("ended_uri", "");
            }
        }
        if (!TextUtils.isEmpty(endedUri)) {
            // Every row is scanned; within a row the scan stops at the first item whose file path
            // matches, after its play position is refreshed from RecordingsManager history and
            // replace rebinds the card so it shows the new position.
            for (int i = 0; mAdapter != null && i < mAdapter.size(); i++) {
                ListRow listRow = (ListRow) mAdapter.get(i);
                ArrayObjectAdapter obj = (ArrayObjectAdapter) listRow.getAdapter();
                for (int j = 0; j < obj.size(); j++) {
                    RecordingsContentData recordingsContentData = (RecordingsContentData) obj.get(j);
                    String path = recordingsContentData.getFilePath();
                    if (path.equals(endedUri)) {
                        recordingsContentData.setPlayPosition(RecordingsManager.getInstance().getHistoryPosition(endedUri));
                        obj.replace(j, recordingsContentData);
                        break;
                    }
                }
            }
        }
    }

    private void setupUIElements() {
        setHeadersTransitionOnBackEnabled(true);
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                RecordingsContentData data = (RecordingsContentData) item;
                // In view mode 1 a click only toggles the item's check, updates its card and
                // refreshes the bottom buttons; playback happens in any other mode.
                if (RecordingsManager.getInstance().getViewMode() == 1) {
                    Clog.r("RecordingsContentFragment", "onItemClicked getSelectedPosition() : " + getSelectedPosition() + " / data.isChecked() : " + data.isChecked());
                    data.setChecked(!data.isChecked());
                    ((RecordingsContentCardView) itemViewHolder.view).setCheck(data.isChecked());
                    refreshBottomButtons();

                } else {
                    // Playback is refused with an error dialog when a recordings storage is
                    // chosen, there is no connected active network, and that storage is listed as
                    // a network device with the same name.
                    String selectedStorage = PrefManager.getInstance().getString("pref_recordings_storage", null);
                    Clog.r("RecordingsContentFragment", "onItemClicked selectedStorage = " + selectedStorage);
                    if (selectedStorage != null) {
                        NetworkInfo activeNetwork = NetworkStatusManager.getActiveNetworkInfo(getContext());
                        if (activeNetwork == null || !activeNetwork.isConnected()) {
                            List<StorageInfo> storageInfoList = MOLTvManager.getInstance().getStorageInfoList();
                            if (storageInfoList != null && storageInfoList.size() > 0) {
                                for (StorageInfo info : storageInfoList) {
                                    if (info.getDeviceType() == DeviceType.NETWORK && info.getDeviceName().equals(selectedStorage)) {
                                        showErrorDialog();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Locked recordings start playback only from the callback the activity runs
                    // after PIN entry.
                    if (data.isLocked()) {
                        ((RecordingsBrowseActivity) getActivity()).showPinCode(new Runnable() {
                            @Override
                            public void run() {
                                MolUtils.startRecordingPlayback(RecordingsContentFragment.this, data.getFilePath());
                            }
                        });
                    } else {
                        MolUtils.startRecordingPlayback(RecordingsContentFragment.this, data.getFilePath());
                    }
                }
            }
        });

        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Any new selection cancels a pending column restore, so a later bind does not
                // jump back to an old column.
                mLastSelectedColumnPos = -1;
                mSelectedItemData = (RecordingsContentData) item;

                if (mSelectedPresenterList == null) {
                    mSelectedPresenterList = new ArrayList<>();
                } else {
                    mSelectedPresenterList.clear();
                }

                ListRow listRow = (ListRow) row;
                // Collects the presenter for every item of the newly selected row, so the list's
                // size equals the row's item count.
                for (int i = 0; i < listRow.getAdapter().size(); i++) {
                    RecordingsContentPresenter presenter = (RecordingsContentPresenter) listRow.getAdapter().getPresenter(listRow.getAdapter().get(i));
                    mSelectedPresenterList.add(presenter);
                }
            }
        });
    }

    private void buildGridPresenter() {
        mAdapter = buildAdapter();
        setAdapter(mAdapter);

        // When the activity's header has focus, row headers are hidden right after the new adapter
        // is set.
        if (((RecordingsBrowseActivity) getActivity()).hasFocusHeader()) {
            showItemHeaders(false);
        }
    }

    private ArrayObjectAdapter buildAdapter() {
        ListRowPresenter listRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE) {
            @Override
            protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
                super.onBindRowViewHolder(vh, item);

                Clog.r("RecordingsContentFragment", "onBindRowViewHolder mLastSelectedColumnPos : " + mLastSelectedColumnPos + " / mode : " + RecordingsManager.getInstance().getViewMode());
                // Restores the remembered column on bind; in view mode 1 the value is consumed by
                // this bind, while in other modes it stays until the next selection clears it.
                if (mLastSelectedColumnPos > 0) {
                    ((ListRowPresenter.ViewHolder) vh).getGridView().setSelectedPosition(mLastSelectedColumnPos);
                    if(RecordingsManager.getInstance().getViewMode() == 1) {
                        mLastSelectedColumnPos = -1;
                    }
                }
            }
        };

        listRowPresenter.setShadowEnabled(false);
        listRowPresenter.setKeepChildForeground(false);
        listRowPresenter.setSelectEffectEnabled(false);

        //데이터 정렬
        final ArrayObjectAdapter adapter = new ArrayObjectAdapter(listRowPresenter);

        // Both colours are resolved once and shared by every row's card presenter.
        final int focusColor = getResources().getColor(R.color.vod_content_list_item_info_focus, null);
        final int unfocusColor = getResources().getColor(R.color.vod_content_list_item_info_unfocus, null);

        // Column position given to the next item that joins the current group.
        int headerColumn = 0;
        RecordingsContentData data = null;
        // Starts with the first item's header so the first item joins the current group instead of
        // closing an empty one.
        String lastHeader = mListData.get(0).getHeader();

        ArrayList<RecordingsContentData> subData = new ArrayList<>();
        // Example with headers A, A, B: items 0 and 1 join group A with columns 0 and 1; item 2
        // differs, so row A is emitted with two cards, a new group starts with item 2, and as it
        // is the last item a one-card row B is emitted at once.
        for (int i = 0; i < mListData.size(); i++) {
            data = mListData.get(i);

            if (data.getHeader().equals(lastHeader)) {
                // columnPos를 업데이트하고, 리스트에 추가
                subData.add(data);
                data.setColumnPos(headerColumn);

                // 마지막 아이템을 처리
                if (i == mListData.size() - 1) {
                    // The final group is closed here because no later differing header will reach
                    // the other branch for it.
                    ArrayObjectAdapter objectAdapter = new ArrayObjectAdapter(new RecordingsContentPresenter(focusColor, unfocusColor));
                    HeaderItem headerItem = new HeaderItem(lastHeader);
                    // Cards are added one by one from a snapshot of the group, so each row gets
                    // its own adapter contents.
                    List<RecordingsContentData> baseData = (ArrayList<RecordingsContentData>) subData.clone();

                    for (int j = 0; j < subData.size(); j++) {
                        objectAdapter.add(baseData.get(j));
                    }
                    ListRow listRow = new ListRow(headerItem, objectAdapter);
                    adapter.add(listRow);
                }

                // 헤더 칼럼 인덱스를 증가
                headerColumn++;

            } else {
                // 이전 그룹을 어댑터에 추가
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new RecordingsContentPresenter(focusColor, unfocusColor));

                // 이전 그룹의 데이터를 어댑터에 추가
                HeaderItem headerItem = new HeaderItem(lastHeader);
                // Snapshot taken before subData is cleared and reused for the next group.
                List<RecordingsContentData> itemAdapter = (ArrayList<RecordingsContentData>) subData.clone();

                for (int j = 0; j < subData.size(); j++) {
                    listRowAdapter.add(itemAdapter.get(j));
                }
                ListRow listRow = new ListRow(headerItem, listRowAdapter);
                adapter.add(listRow);

                // 현재 아이템 리스트를 초기화하고 새로운 헤더로 시작
                subData.clear();
                subData.add(data);

                // 새로운 헤더 아이템을 바로 추가하는 경우 처리
                if (i == mListData.size() - 1) {
                    HeaderItem lastHeaderItem = new HeaderItem(data.getHeader());
                    ArrayObjectAdapter lastListRowAdapter = new ArrayObjectAdapter(new RecordingsContentPresenter(focusColor, unfocusColor));

                    lastListRowAdapter.add(data);

                    adapter.add(new ListRow(lastHeaderItem, lastListRowAdapter));
                }

                // Column index 초기화
                headerColumn = 1;
            }
            // 헤더 이름을 업데이트
            lastHeader = data.getHeader();
        }

        return adapter;
    }

    /**
     * Selects the row and its first item with smooth scrolling; does nothing before the rows
     * fragment exists.
     */
    public void setRowPosition(int rowPos) {
        if (getRowsSupportFragment() != null) {
            getRowsSupportFragment().setSelectedPosition(rowPos, true, new ListRowPresenter.SelectItemViewHolderTask(0));
        }
    }

    public void setRowPosition(int rowPos, String selHeader) {
        if (getRowsSupportFragment() != null) {
            getRowsSupportFragment().setSelectedPosition(rowPos, true, new ListRowPresenter.SelectItemViewHolderTask(0));

            // View state 1 undims every item; otherwise only items of selHeader stay bright and
            // all others are dimmed.
            if (RecordingsManager.getInstance().getViewState() == 1) {
                for (int i = 0; mListData != null && i < mListData.size(); i++) {
                    mListData.get(i).setDim(false);
                }
            } else {
                for (int i = 0; i < mListData.size(); i++) {
                    if (mListData.get(i).getHeader().equals(selHeader)) {
                        mListData.get(i).setDim(false);
                    } else {
                        mListData.get(i).setDim(true);
                    }
                }
            }
            // With no selected row there is nothing to redraw, and the remembered position and
            // header keep their old values.
            if (getSelectedPosition() < 0) return;

            // After 50 ms the affected rows are rebound so the new dim flags show, comparing the
            // stored previous position as it stands when the task runs: equal rebinds one row;
            // previous 2 and current 1 gives rows 1 to 2; previous 2 and current 3 gives rows 2 to
            // 3, covering both old and new row.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mLastSelectedPosition - getSelectedPosition() == 0) {
                        mAdapter.notifyArrayItemRangeChanged(getSelectedPosition(), 1);
                    } else if (mLastSelectedPosition - getSelectedPosition() > 0) {
                        mAdapter.notifyArrayItemRangeChanged(getSelectedPosition(), 2);
                    } else {
                        mAdapter.notifyArrayItemRangeChanged(getSelectedPosition() - 1, 2);
                    }
                }
            }, 50);

            mLastSelectedPosition = getSelectedPosition();
            mLastSelectedHeader = selHeader;
        }
    }

    /**
     * With isDim true and a remembered header, items of that header stay bright and all others are
     * dimmed; otherwise every item gets isDim. All rows are then rebound so the cards redraw.
     */
    public void refreshAllItemDim(boolean isDim) {
        if (mListData == null || mAdapter == null) return;

        for (int i = 0; i < mListData.size(); i++) {
            if (isDim && mLastSelectedHeader != null) {
                if (mListData.get(i).getHeader().equals(mLastSelectedHeader)) {
                    mListData.get(i).setDim(false);
                } else {
                    mListData.get(i).setDim(isDim);
                }
            } else {
                mListData.get(i).setDim(isDim);
            }
        }
        mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());
    }

    public void showItemHeaders(boolean show) {
        if (getAdapter() == null) return;

        for (int i = 0; i < getAdapter().size(); i++) {
            showItemHeadersByPosition(i, show);
        }
    }

    /**
     * Positions past the adapter's end are ignored and the change runs on the UI thread. Showing
     * rebuilds the header from the first data item of the row's group, found through
     * getHeaderPosition; hiding sets no header. replace plus the range notify makes the row
     * redraw.
     */
    public void showItemHeadersByPosition(final int position, final boolean show) {
        if (position >= getAdapter().size()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListRow row = (ListRow) mAdapter.get(position);
                if (show) {
                    row.setHeaderItem(new HeaderItem(mListData.get(getHeaderPosition(position)).getHeader()));
                } else {
                    row.setHeaderItem(null);
                }

                mAdapter.replace(position, row);
                mAdapter.notifyArrayItemRangeChanged(position, 1);
            }
        });
    }

    /**
     * Maps a row index to the mListData index where that row's header run starts. Example: headers
     * A, A, B, C, C give starts 0, 2, 3, so row 1 maps to 2; a row index of 3 or more is returned
     * unchanged.
     */
    private int getHeaderPosition(int position) {
        ArrayList<Integer> headerPosList = new ArrayList<>();
        // Null start means the first item always opens a run, since equals with null is false.
        String lastHeader = null;

        for (int i = 0; i < mListData.size(); i++) {
            if (!mListData.get(i).getHeader().equals(lastHeader)) {
                headerPosList.add(i);
            }

            lastHeader = mListData.get(i).getHeader();
        }

        if (position >= headerPosList.size()) return position;

        return headerPosList.get(position);
    }

    public void setListData(ArrayList<RecordingsContentData> data) {
        // Calls before the fragment is added are dropped and the previous list stays; otherwise
        // the adapter is rebuilt from scratch each time.
        if (!isAdded()) return;

        mListData = data;
        buildGridPresenter();
    }

    /**
     * Clears every check across all rows, then rebinds the selected row with its current column
     * remembered so the bind restores it, and refreshes the buttons; the background turns black
     * 200 ms later.
     */
    public void setDeleteMode() {
        Clog.r("RecordingsContentFragment", "setDeleteMode");
        setTitle("");
        for(RecordingsContentData data : mListData) {
            data.setChecked(false);
        }

        mLastSelectedColumnPos = mSelectedItemData.getColumnPos();
        // For rows with more than one item the grid uses a DefaultItemAnimator for 100 ms during
        // the rebind, then gets the saved animator back; the original is captured only on the
        // first swap.
        if (mSelectedPresenterList != null && mSelectedPresenterList.size() > 1) {
            if (mItemAnimator == null) {
                mItemAnimator = getRowsSupportFragment().getVerticalGridView().getItemAnimator();
            }
            getRowsSupportFragment().getVerticalGridView().setItemAnimator(new DefaultItemAnimator());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getRowsSupportFragment().getVerticalGridView().setItemAnimator(mItemAnimator);
                }
            }, 100);
        }
        // Replacing the row with itself makes the adapter rebind it, so the cards redraw their
        // check boxes and onBindRowViewHolder restores the remembered column.
        mAdapter.replace(getSelectedPosition(), mAdapter.get(getSelectedPosition()));
        refreshBottomButtons();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getView().setBackgroundColor(Color.BLACK);
            }
        }, 200);
    }

    /**
     * Counterpart of setDeleteMode that leaves checks and buttons alone: restores the title,
     * rebinds the selected row at its column, and puts the wallpaper back after 200 ms.
     */
    public void setNormalMode() {
        Clog.r("RecordingsContentFragment", "setNormalMode");
        setTitle(getString(R.string.mainmenu_recordings));
        mLastSelectedColumnPos = mSelectedItemData.getColumnPos();
        if (mSelectedPresenterList != null && mSelectedPresenterList.size() > 1) {
            if (mItemAnimator == null) {
                mItemAnimator = getRowsSupportFragment().getVerticalGridView().getItemAnimator();
            }
            getRowsSupportFragment().getVerticalGridView().setItemAnimator(new DefaultItemAnimator());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getRowsSupportFragment().getVerticalGridView().setItemAnimator(mItemAnimator);
                }
            }, 100);
        }
        mAdapter.replace(getSelectedPosition(), mAdapter.get(getSelectedPosition()));

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getView().setBackground(MolUtils.getWallpaper(getContext()));
            }
        }, 200);
    }

    /**
     * Handler targets: negative indices and a missing rows fragment are ignored; item positioning
     * selects without smooth scrolling.
     */
    private void handleSetRowPosition(int rowPos) {
        if (getRowsSupportFragment() == null || rowPos < 0) return;

        getRowsSupportFragment().setSelectedPosition(rowPos);
    }

    private void handleSetItemPosition(int rowPos, int itemPos) {
        if (getRowsSupportFragment() == null || rowPos < 0 || itemPos < 0) return;

        getRowsSupportFragment().setSelectedPosition(rowPos, false, new ListRowPresenter.SelectItemViewHolderTask(itemPos));
    }

    public void setBottomButtonLayout(LinearLayout bottomLayout) {
        // Only the first layout is bound; later calls leave the existing buttons and listeners in
        // place.
        if (mBottomButtonLayout == null) {
            mBottomButtonLayout = bottomLayout;

            mSelectAllBtn = (FuncIcon) bottomLayout.findViewById(R.id.function_btn1);
            mDeleteBtn = (FuncIcon) mBottomButtonLayout.findViewById(R.id.function_btn2);

            mSelectAllBtn.setFunction(getContext().getDrawable(R.drawable.ic_checkbox_checked_unselected), getString(R.string.select_all), getContext().getDrawable(R.drawable.ic_func_red));
            mDeleteBtn.setFunction(getContext().getDrawable(R.drawable.ic_delete), getString(R.string.delete), getContext().getDrawable(R.drawable.ic_func_green));

            mSelectAllBtn.setAlwaysShownFuncName(true);
            mDeleteBtn.setAlwaysShownFuncName(true);

            mSelectAllBtn.setOnClickListener(mBtnClickListener);
            mDeleteBtn.setOnClickListener(mBtnClickListener);
        }
    }

    /**
     * Sets every item of the selected row to mIsAllSelectMode, so two presses on a fully unchecked
     * row check it and then uncheck it; the buttons are refreshed inside the loop and end up
     * matching the row after the last item.
     */
    public void runSelectAllEvent() {
        Clog.r("RecordingsContentFragment", "runSelectAllEvent");

        ArrayList<RecordingsContentData> rowData = getSelectedRowData();
        boolean isAllSelectMode = mIsAllSelectMode;
        for (int i = 0; i < rowData.size(); i++) {
            rowData.get(i).setChecked(isAllSelectMode);
            refreshBottomButtons();
        }

        // Rebinding the row with its column remembered redraws the check marks without moving the
        // focused card.
        mLastSelectedColumnPos = mSelectedItemData.getColumnPos();
        if (mSelectedPresenterList != null && mSelectedPresenterList.size() > 1) {
            if (mItemAnimator == null) {
                mItemAnimator = getRowsSupportFragment().getVerticalGridView().getItemAnimator();
            }
            getRowsSupportFragment().getVerticalGridView().setItemAnimator(new DefaultItemAnimator());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getRowsSupportFragment().getVerticalGridView().setItemAnimator(mItemAnimator);
                }
            }, 100);
        }
        mAdapter.replace(getSelectedPosition(), mAdapter.get(getSelectedPosition()));
    }

    private void refreshBottomButtons() {
        // When the row is fully checked the button offers deselect with the unchecked icon and the
        // next press unchecks all; otherwise it offers select with the checked icon and the next
        // press checks all.
        mIsAllSelectMode = !isAllSelected();
        if(mCheckedIcon == null) {
            mCheckedIcon = getContext().getDrawable(R.drawable.ic_checkbox_checked_unselected);
        }

        if(mUnCheckedIcon == null) {
            mUnCheckedIcon = getContext().getDrawable(R.drawable.ic_checkbox_unchecked);
        }

        mSelectAllBtn.setFunction(isAllSelected() ? mUnCheckedIcon : mCheckedIcon,
                getString(isAllSelected() ? R.string.deselect_all : R.string.select_all),
                getContext().getDrawable(R.drawable.ic_func_red));

        // Delete is enabled as soon as at least one item of the selected row is checked.
        if (isAllDeselected()) {
            mDeleteBtn.setBtnEnabled(false);
        } else {
            mDeleteBtn.setBtnEnabled(true);
        }
    }

    /**
     * An empty row counts as all selected.
     */
    public boolean isAllSelected() {
        ArrayList<RecordingsContentData> subData = getSelectedRowData();
        for (int i = 0; i < subData.size(); i++) {
            if (!subData.get(i).isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty row also counts as all deselected.
     */
    public boolean isAllDeselected() {
        ArrayList<RecordingsContentData> subData = getSelectedRowData();
        for (int i = 0; i < subData.size(); i++) {
            if (subData.get(i).isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new list, but of the row's own item objects, so setting checks on them changes the
     * row's data.
     */
    public ArrayList<RecordingsContentData> getSelectedRowData() {
        Clog.r("RecordingsContentFragment", "getSelectedRowData");
        ListRow row = (ListRow) mAdapter.get(getSelectedPosition());
        ArrayList<RecordingsContentData> subData = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().size(); i++) {
            subData.add((RecordingsContentData) row.getAdapter().get(i));
        }

        return subData;
    }

    /**
     * When the whole row was deleted and it was the last of several rows, selection moves up one:
     * with three rows and row 2 selected, row 1 becomes selected.
     */
    public void sendDeleteCompleted(boolean isAllSelect) {
        int rowLeng = mAdapter.size() - 1;
        Clog.r("RecordingsContentFragment", "sendDeleteCompleted isAllSelected : " + isAllSelect + " / getSelectedPosition() : " + getSelectedPosition() + " / rowLeng : " + rowLeng);
        if (isAllSelect) {
            if (getSelectedPosition() == rowLeng && rowLeng > 0) {
                setRowPosition(getSelectedPosition() - 1);
            }
        }
    }

    /**
     * Returns true when the key is consumed. Only view mode 1 is handled: left is blocked at
     * column 0 in the grid and on Select-all, right is blocked on Delete and on Select-all while
     * Delete is disabled, down moves from the grid to Select-all, and up returns from the buttons
     * to the grid and is always consumed.
     */
    public boolean onKeyDown(int keyCode) {
        if (RecordingsManager.getInstance().getViewMode() != 1) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (getRowsSupportFragment().getVerticalGridView().hasFocus() && mSelectedItemData != null && mSelectedItemData.getColumnPos() == 0) return true;

                if (mSelectAllBtn.hasFocus()) return true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mDeleteBtn.hasFocus()) return true;

                if (mSelectAllBtn.hasFocus() && !mDeleteBtn.isBtnEnabled()) return true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (getRowsSupportFragment().getVerticalGridView().hasFocus()) {
                    mSelectAllBtn.requestFocus();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (mSelectAllBtn.hasFocus() || mDeleteBtn.hasFocus()) {
                    mSelectAllBtn.clearFocus();
                    mDeleteBtn.clearFocus();
                    getRowsSupportFragment().getVerticalGridView().requestFocus();
                }
                return true;
        }

        return false;
    }

    /**
     * The button callback does nothing; dismissing the dialog finishes the activity with its exit
     * transition.
     */
    private void showErrorDialog() {
        OneButtonDialog oneBtnDialog = new OneButtonDialog(getString(R.string.warning), getString(R.string.storage_disconnected), null, getString(R.string.ok), new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int id) {

            }
        });

        oneBtnDialog.showDialog(getActivity().getSupportFragmentManager(), "OneButtonDialog", getActivity());
        oneBtnDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getActivity().finishAfterTransition();
            }
        });
    }

    /**
     * Only volume state changes act; the other callbacks just pass through or log.
     */
    private StorageEventListener mUsbStorageListener = new StorageEventListener() {

        @Override
        public void onUsbMassStorageConnectionChanged(boolean connected) {
            super.onUsbMassStorageConnectionChanged(connected);
        }

        @Override
        public void onStorageStateChanged(String path, String oldState, String newState) {
            Clog.d("RecordingsContentFragment", "onStorageStateChanged path = " + path);
            Clog.d("RecordingsContentFragment", "onStorageStateChanged oldState = " + oldState);
            Clog.d("RecordingsContentFragment", "onStorageStateChanged newState = " + newState);
        }

        @Override
        public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
            String changedPath = vol.path;
            String storagPath = RecordingsManager.getInstance().getLastStoragePath();

            Clog.r("RecordingsContentFragment", "onVolumeStateChanged vol = " + vol);
            Clog.r("RecordingsContentFragment", "onVolumeStateChanged oldState = " + oldState);
            Clog.r("RecordingsContentFragment", "onVolumeStateChanged newState = " + newState);
            Clog.r("RecordingsContentFragment", "onVolumeStateChanged changed path = " + changedPath);
            Clog.r("RecordingsContentFragment", "onVolumeStateChanged storage path = " + storagPath);
            // Finishes the activity when the volume whose path is a prefix of the last recordings
            // storage path changes into the ejecting state.
            if (storagPath != null && changedPath != null && storagPath.startsWith(changedPath) && oldState != newState) {
                if (newState == VolumeInfo.STATE_EJECTING) {
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * unregisterStorage must pass this same listener instance for the system StorageManager to
     * drop it.
     */
    private void registerStorage() {
        StorageManager mStorageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
        mStorageManager.registerListener(mUsbStorageListener);
    }

    private void unregisterStorage() {
        StorageManager mStorageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
        mStorageManager.unregisterListener(mUsbStorageListener);
    }
}
