/*
 * Shows a one-column checklist of the favorite groups for one service type, with each row checked
 * when the given channel is already in that group, and toggles the channel's membership when a row
 * is clicked. onCreate works out the channel's favorite id and loads the groups. onActivityCreated
 * dismisses the dialog when there is nothing to show; otherwise it builds the grid, fills an
 * adapter in group-list order and binds it into the container inflated in onCreateView. A click
 * asks LiveManager to add or remove the channel and flips the check mark only when the result code
 * is 0. showDialog shows the dialog and then registers it with DialogStackManager.
 */
package tv.solvinia.mytvonline.live.page;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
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

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.DialogStackManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.leanback.model.CheckIconTextDeleteItem;
import tv.solvinia.mytvonline.leanback.presenter.CheckIconTextDeletePresenter;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

public class LiveFavoriteSelectGroupDialog extends BaseDialog {

    private static final String TAG = "LiveFavoriteSelectGroupDialog";

    /**
     * Set once in initData and never null afterwards. Its order is the adapter's row order, which
     * the click handler depends on.
     */
    private List<GroupItem> mFavoriteGroupList;

    private CommonTitleView mCommonTitleView;
    private LinearLayout mGridContainer;

    private VerticalGridPresenter mGridPresenter;
    private VerticalGridView mGridView;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private ArrayObjectAdapter mAdapter;

    /**
     * Never read or written in this class; the clicked item's adapter index is used instead.
     */
    private int mSelectedPosition = -1;
    /**
     * A value of -1 stops initData from loading groups. The no-argument constructor leaves this at
     * 0 and mServiceInfo null.
     */
    private int mSvcType;
    private ServiceInfo mServiceInfo;
    /**
     * Used only to decide whether initData loads groups; buildGridPresenter rebuilds the same id
     * itself.
     */
    private String mChId;

    /**
     * With no arguments mServiceInfo stays null, so a dialog created this way dismisses itself in
     * onActivityCreated.
     */
    public LiveFavoriteSelectGroupDialog() {
    }

    public LiveFavoriteSelectGroupDialog(int svcType, ServiceInfo serviceInfo) {
        mSvcType = svcType;
        mServiceInfo = serviceInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(BaseDialog.STYLE_NO_TITLE, R.style.DialogFragmentTheme);

        // Runs in onCreate so the group list exists before onActivityCreated checks its size.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_favorite_select_group, container, false);

        mCommonTitleView = (CommonTitleView) view.findViewById(R.id.common_container);
        mCommonTitleView.setTitleText(getString(R.string.select_group_for_channel));
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {

            public void onBackBtnClicked() {
                dismiss();
            }
        });

        mGridContainer = (LinearLayout) view.findViewById(R.id.grid_contaienr);

        // Draws a semi-transparent black backdrop behind the dialog content.
        view.setBackgroundColor(getResources().getColor(R.color.black_opacity_sixty, null));

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Stopping here keeps buildGridPresenter from building an empty grid, or from passing a
        // null channel to buildFavoriteChannelId and setFavoriteChannel.
        if (mFavoriteGroupList.size() == 0 || mServiceInfo == null) {
            dismiss();
            return;
        }

        buildGridPresenter();

    }

    private void initData() {

        String id  = null;

        if (mServiceInfo != null)
            id = LiveFavoriteManager.getInstance().buildFavoriteChannelId(mServiceInfo);

        mChId = id;

        // Either a missing channel id or a service type of -1 gives an empty list, which makes
        // onActivityCreated dismiss the dialog.
        if (TextUtils.isEmpty(mChId) || mSvcType == -1)
            mFavoriteGroupList = new ArrayList<>();
        else
            mFavoriteGroupList = LiveFavoriteManager.getInstance().getGroupList(mSvcType);

    }

    private void buildGridPresenter() {

        // One column with no zoom, shadow or rounded corners, so the grid behaves as a plain
        // vertical checklist.
        mGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        mGridPresenter.setShadowEnabled(false);
        mGridPresenter.setKeepChildForeground(false);
        mGridPresenter.setNumberOfColumns(1);
        mGridPresenter.enableChildRoundedCorners(false);

        mGridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                    RowPresenter.ViewHolder rowViewHolder, Row row) {
            }
        });

        mGridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {

            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                    RowPresenter.ViewHolder rowViewHolder, Row row) {

                // The adapter rows are built in the same order as mFavoriteGroupList, so the clicked
                // item's adapter index also indexes the group list.
                CheckIconTextDeleteItem deleteItem = (CheckIconTextDeleteItem) item;
                int selectedIdx = mAdapter.indexOf(item);
                // This is the requested new state. A checked row asks to remove the channel
                // (false), and an unchecked row asks to add it (true).
                boolean selected = !deleteItem.isChecked();
                int groupId = mFavoriteGroupList.get(selectedIdx).getId();

                int resultCode = LiveManager.getInstance().setFavoriteChannel(mSvcType, groupId, mServiceInfo, selected);

                // A result of 0 means the change was applied. Only then does the row's check mark
                // change, so the UI never shows a state the manager refused.
                if (resultCode == 0) {

                    deleteItem.setChecked(selected);
                    // Rebinds just the one clicked row so its check icon redraws.
                    mAdapter.notifyItemRangeChanged(selectedIdx, 1);

                } else {
                    // Any non-zero code is passed to LiveActivity to report, and the row keeps its
                    // old check state.
                    LiveActivity.postSetFavoriteChannel(getContext(), resultCode);
                }
            }
        });

        // The presenter's view holder is created for mGridContainer but is not attached to it; it
        // is added by hand with addView further down.
        mGridViewHolder = mGridPresenter.onCreateViewHolder(mGridContainer);

        mGridView = (VerticalGridView)mGridViewHolder.view;
        mGridView.setPadding(0, 0, 0, 0);
        // The listener defined below moves focus into the grid the first time it gets a size.
        mGridView.addOnLayoutChangeListener(onLayoutChangeListener);
        mGridView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mGridView.setHasFixedSize(true);

        // Consuming ACTION_MOVE stops drag scrolling. Down and up events still return false, so
        // taps still reach the item click listener.
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Clog.r(TAG, "buildGridPresenter onTouch action = " + event.getAction());
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        // Returning true marks every fling as handled, so the list never scrolls by momentum.
        mGridView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Blocked fling - do nothing!
                return true;
            }
        });

        final int itemVerticalSpacing = this.getResources()
                .getDimensionPixelOffset(R.dimen.vod_group_list_item_vertical_spacing);
        mGridView.setVerticalSpacing(itemVerticalSpacing);
        final int itemColumnWidth = this.getResources()
                .getDimensionPixelOffset(R.dimen.fav_select_dialog_item_column_width);
        mGridView.setColumnWidth(itemColumnWidth);
        final int itemGridViewWidth = this.getResources()
                .getDimensionPixelOffset(R.dimen.fav_select_dialog_grid_width);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(itemGridViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        // These margins are raw pixel values, not dimension resources, so they do not scale with
        // screen density.
        param.setMargins(30, 10, 0, 10);
        mGridView.setLayoutParams(param);

        mGridContainer.addView(mGridView);

        mAdapter = new ArrayObjectAdapter(new CheckIconTextDeletePresenter(true, false, false));

        final String id = LiveFavoriteManager.getInstance().buildFavoriteChannelId(mServiceInfo);

        for (int i = 0; i < mFavoriteGroupList.size(); i++) {

            final GroupItem groupItem = mFavoriteGroupList.get(i);
            CheckIconTextDeleteItem gridItem = new CheckIconTextDeleteItem();

            // A row is checked when the manager already holds favorite info for this channel id in
            // that group.
            if (LiveFavoriteManager.getInstance().getFavoriteChannelInfo(groupItem.getId(), id) != null)
                gridItem.setChecked(true);
            else
                gridItem.setChecked(false);

            gridItem.setText(groupItem.getDisplayName(getContext()));
            mAdapter.add(gridItem);
        }

        // Binding happens after every row has been added, so the grid first lays out with its full
        // contents.
        mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);

    }

    /**
     * Layout changes fire repeatedly, but this test passes only when the old bounds were empty and
     * the new ones are not. For example, a change from (0,0,0,0) to (30,10,630,400) passes, so
     * focus moves into the grid once, on its first real layout.
     */
    View.OnLayoutChangeListener onLayoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop,
            oldRight, oldBottom) -> {
        Rect oldSize = new Rect(oldLeft, oldTop, oldRight, oldBottom);
        Rect newSize = new Rect(left, top, right, bottom);

        if (oldSize.isEmpty() && !newSize.isEmpty()) {
            view.requestFocus();
        }
    };

    /**
     * Null arguments are logged and nothing is shown. If show throws IllegalStateException, the
     * exception is printed and addDialog is skipped, so the stack only ever holds dialogs that
     * were actually shown.
     */
    public void showDialog(FragmentManager fragmentManager, String tag, Activity activity) {
        if (fragmentManager == null || tag == null || activity == null) {
            Clog.r(TAG, "showDialog - invalid parameters");
            return;
        }

        try {
            Clog.d(TAG, "showDialog tag : " + tag);

            this.show(fragmentManager, tag);

            DialogStackManager.getInstance().addDialog(this, activity);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
