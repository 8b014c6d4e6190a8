/*
 * Hosts a list of ListDialogItem rows in a leanback VerticalGridView under the title and back
 * button that CommonDialog supplies, and reports focus and clicks to its listeners. onCreateView
 * attaches the adapter, sizes the grid and selects the start row. Focus then moves between the
 * back button and the grid through moveFocus. The dialog key listener calls moveFocus when shown
 * as a dialog, and dispatchKeyEvent calls it when there is no dialog. A click can mark its row as
 * the only selected item, and unless hold mode is on it dismisses the dialog before the click
 * callbacks run.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.real.R;

public class ListDialog extends CommonDialog implements IDispatchKeyEvent {
    private VerticalGridView mVerticalGridView;
    private ListItemDialogAdapter mRecyclerAdapter;

    private CommonDialog.IButtonEventListener mButtonEventListener;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Gets the key events that moveFocus did not consume while the fragment is shown as a dialog,
     * and its return value becomes the dialog key listener's result.
     */
    public interface OnListDialogKeyEventListener {
        boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event);
    }

    public interface OnItemClickListener {
        void onItemClick(View v, final ListDialogItem item);
    }

    /**
     * When true, a click keeps the dialog open and runs the callbacks at once; when false, the
     * dialog is dismissed first.
     */
    private boolean mIsHoldLastSelectMode = false;
    /**
     * When true, a click moves the item's selected flag to the clicked row, so the adapter draws
     * that row as selected.
     */
    private boolean mIsMarkingLastSelectItem = true;
    private int mBtnSelection = -1;
    private int mStartPosition;
    /**
     * Width in pixels applied to the grid in onCreateView; 0 keeps the width from the layout.
     */
    int listviewWidth = 0;
    /**
     * Passed to ListItemDialogAdapter, which gives it only to the button presenter.
     */
    private int presenterBackgroundResId = R.drawable.selector_dialog_list_button;

    /**
     * Requests focus the first time the grid goes from empty bounds to a real size, so focus lands
     * in the list once it is laid out; it is removed in onDestroyView.
     */
    View.OnLayoutChangeListener onLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
        Rect newRect = new Rect(left, top, right, bottom);

        if (oldRect.isEmpty() && !newRect.isEmpty()) {
            v.requestFocus();
        }
    };

    OnListDialogKeyEventListener onListDialogKeyEventListener = null;

    /**
     * The adapter is built here around the caller's list, so it exists before any view, and
     * setPresenterBackgroundResId can replace it.
     */
    public ListDialog(final String title, final String msg, final String backBtnText, final ArrayList<ListDialogItem> listData, int startPosition, final CommonDialog.IButtonEventListener listener) {
        super(title, msg, backBtnText);
        mStartPosition = startPosition;
        setButtonEventListener(listener);
        mRecyclerAdapter = new ListItemDialogAdapter(listData, presenterBackgroundResId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("ListDialog", "onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ListDialog", "onCreate");
        // moveFocus gets the first chance at each key; only keys it does not consume reach
        // onListDialogKeyEventListener, and without that listener they are reported as not
        // handled.
        setOnKeyListener( new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean handled = moveFocus(keyEvent);

                if (handled == false) {
                    if (onListDialogKeyEventListener != null) {
                        return onListDialogKeyEventListener.onKey(dialogInterface, keyCode, keyEvent);
                    }
                }

                return handled;
            }

        });
    }

    /**
     * The adapter is rebuilt on the same list because its background id is final. This takes
     * effect only before onCreateView, which is where the adapter is attached to the grid and
     * given mAdapterListener.
     */
    public void setPresenterBackgroundResId(int resId) {
        this.presenterBackgroundResId = resId;
        mRecyclerAdapter = new ListItemDialogAdapter(mRecyclerAdapter.getListData(), presenterBackgroundResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ListDialog", "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mVerticalGridView = view.findViewById(R.id.vertical_grid);
        // The grid height is set from the item count before the adapter is attached.
        resetLayout(mRecyclerAdapter.getItemCount());
        mVerticalGridView.setAdapter(mRecyclerAdapter);
        mVerticalGridView.setOnChildViewHolderSelectedListener(mRowSelectedListener);
        int layoutSpacing = (int)(getActivity().getResources().getDimension(R.dimen.dialog_each_button_margin));
        mVerticalGridView.setVerticalSpacing(layoutSpacing);
        mRecyclerAdapter.setAdapterListener(mAdapterListener);
        // A nonzero width replaces the layout width. The cast expects the grid's parent in
        // dialog_common_list to be a LinearLayout.
        if (listviewWidth != 0) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVerticalGridView.getLayoutParams();
            lp.width = listviewWidth;
            mVerticalGridView.setLayoutParams(lp);
        }
        // Selects the start row now that the grid exists; before this, setBtnSelection could only
        // store the position.
        setBtnSelection(mStartPosition);

        // A one-shot listener that removes itself on the first layout of the root view and then
        // rebinds the last focused item.
        view.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                view.removeOnLayoutChangeListener(this);
                Clog.logRelease("ListDialog", "onLayoutChange!!");
                refreshLastFocusItem();
            }
        });

        mVerticalGridView.addOnLayoutChangeListener(onLayoutChangeListener);

        return view;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getDialog() == null) {
            return moveFocus(event);
        } else {
            return false;
        }
    }

    public void setOnListDialogKeyEventListener(OnListDialogKeyEventListener onListDialogKeyEventListener) {
        this.onListDialogKeyEventListener = onListDialogKeyEventListener;
    }

    /**
     * Only ACTION_DOWN events are handled. DOWN while the back button has focus moves focus into
     * the grid. UP on row 0 while the title view is visible moves focus to the back button. Every
     * other event returns false.
     */
    private boolean moveFocus(KeyEvent event){
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch(event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mCommonTitleView.hasBackBtnFocus() == true) {
                        mCommonTitleView.clearBackBtnFocus();
                        mVerticalGridView.requestFocus();
                        refreshLastFocusItem();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if ((mVerticalGridView.getSelectedPosition() == 0) && (mCommonTitleView.getVisibility() == View.VISIBLE)) {

                        mVerticalGridView.clearFocus();
                        mCommonTitleView.requestBackBtnFocus();
                        refreshLastFocusItem();
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    private int mLastFocusPos = -1;

    /**
     * Rebinding the row at mLastFocusPos lets the adapter's bind redraw its focus state; while the
     * position is -1 nothing is rebound.
     */
    public void refreshLastFocusItem() {
        // clear focus representation in onBind
        if (mLastFocusPos != -1) {
            mRecyclerAdapter.notifyItemChanged(mLastFocusPos);
        }
    }

    /**
     * Reports every new grid selection as focused to the button listener, skipping position -1,
     * which means nothing is selected.
     */
    private final OnChildViewHolderSelectedListener mRowSelectedListener = new OnChildViewHolderSelectedListener() {
        @Override
        public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, int sub_position) {
            if (position != -1) {
                if (mButtonEventListener != null) {
                    mButtonEventListener.onButtonFocused(position, true);
                }
            }
        }
    };

    /**
     * The height is the item height times the capped count plus one. For example, with a 50 px
     * item height, 3 items give 4 × 50 = 200 px and 8 items are capped at 5, giving 6 × 50 = 300
     * px, so at most five rows plus one row of room show before scrolling.
     */
    private void resetLayout(int dataSize) {
        // The item height is read from resources once and then cached in mItemHeight.
        if (mItemHeight == -1) {
            mItemHeight = (int) getActivity().getResources().getDimension(R.dimen.dialog_type2_btn_height);
        }

        if(dataSize > 5){
            dataSize = 5;
        }

        mVerticalGridView.getLayoutParams().height = mItemHeight * (dataSize+1);
        mVerticalGridView.requestLayout();
    }

    /**
     * Makes pos the only selected item and rebinds just the rows whose state changed. For example,
     * if row 2 was selected and pos is 4, rows 2 and 4 are notified.
     */
    private void changeLastSelection(int pos) {
        ArrayList<ListDialogItem> listData = mRecyclerAdapter.getListData();
        // A position past the end of the list, or a missing list, leaves every flag unchanged.
        if (listData == null || listData.size() <= pos) {
            return;
        }

        int lastSelectPos = -1;
        // Only the first row flagged selected is recorded as the old selection that needs a
        // rebind.
        for (int i = 0; i < listData.size(); i++) {
            if (listData.get(i).isSelected()) {
                lastSelectPos = i;
                break;
            }
        }

        for (int i = 0; i < listData.size(); i++) {
            if (pos == i) {
                listData.get(i).setSelected(true);
            } else {
                listData.get(i).setSelected(false);
            }
        }

        if (lastSelectPos != -1) {
            mRecyclerAdapter.notifyItemChanged(lastSelectPos);
        }
        mRecyclerAdapter.notifyItemChanged(pos);
    }

    /**
     * The handler holds the dialog through a WeakReference, so pending messages do not keep a
     * finished fragment reachable. MSG_NOTIFY_ITEM_CHANGED rebinds the row given in arg1.
     */
    private Handler mHandler = new UiHandler(this);
    private static class UiHandler extends Handler {
        WeakReference<ListDialog> weakFragment;
        UiHandler(ListDialog fragment) {
            weakFragment = new WeakReference<ListDialog>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_ITEM_CHANGED:
                    weakFragment.get().handleNotifyItemChanged(msg.arg1);
                    break;
            }
        }
    }
    private static final int MSG_NOTIFY_ITEM_CHANGED = 1;

    private void handleNotifyItemChanged(int position) {
        mRecyclerAdapter.notifyItemChanged(position);
    }

    /**
     * Wires a click listener onto each new row view. The adapter calls onCreate for every view
     * holder it creates, and its default version throws, so this override is required.
     */
    private final ListItemDialogAdapter.AdapterListener mAdapterListener = new ListItemDialogAdapter.AdapterListener() {
        @Override
        public void onCreate(final ListItemDialogAdapter.ViewHolder viewHolder) {
            // set up onClickListener
            viewHolder.getViewHolder().view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 이 값은 반드시 final이여야한다.
                    final int itemPos = viewHolder.getAdapterPosition();

                    if ( mIsMarkingLastSelectItem ) {
                        changeLastSelection(itemPos);
                    }

                    // In the default mode, dismiss runs first. The callbacks are then posted with
                    // no delay, so they run after the current click handling returns and the
                    // dismissal has been started.
                    if ( !mIsHoldLastSelectMode ) {
                        dismiss();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mButtonEventListener != null) {
                                    mButtonEventListener.onButtonClicked(itemPos);
                                }

                                if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onItemClick(viewHolder.itemView, (ListDialogItem) viewHolder.getValue());
                                }
                            }
                        }, 0);
                    } else {
                        // In hold mode, the dialog stays up and both callbacks run at once, in the
                        // same order as the delayed path.
                        if (mButtonEventListener != null) {
                            mButtonEventListener.onButtonClicked(itemPos);
                        }

                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(viewHolder.itemView, (ListDialogItem) viewHolder.getValue());
                        }
                    }

                    // Records the clicked row as the current selection for both modes.
                    mBtnSelection = viewHolder.getAdapterPosition();
                }
            });
        }
    };

    private int mItemHeight = -1;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d("ListDialog", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d("ListDialog", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Gives the grid the initial focus once the activity exists.
        mVerticalGridView.requestFocus();
    }

    @Override
    public  void onResume() {
        Log.d("ListDialog", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("ListDialog", "onPause");
        super.onPause();

        // Drops any rebind messages still queued so they do not run while the fragment is paused.
        mHandler.removeMessages(MSG_NOTIFY_ITEM_CHANGED);
    }

    @Override
    public void onDestroyView() {
        Log.d("ListDialog", "onDestroyView");
        super.onDestroyView();

        // The view's own listener is not removed here because it removes itself after its first
        // layout.
        mVerticalGridView.removeOnLayoutChangeListener(onLayoutChangeListener);
    }

    @Override
    public void onDetach() {
        Log.d("ListDialog", "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.d("ListDialog", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void setHoldLastSelectMode(boolean is) {
        super.setHoldLastSelectMode(is);
        mIsHoldLastSelectMode = is;
    }

    public void setMarkingLastSelectItem(boolean flag) {
        mIsMarkingLastSelectItem = flag;
    }

    public void setListWidth(int width) {
        listviewWidth = width;
    }

    @Override
    public void setBtnSelection(int pos) {
        super.setBtnSelection(pos);
        mBtnSelection = pos;
        if (mVerticalGridView == null) {
            return;
        }

        mVerticalGridView.setSelectedPosition(pos);
    }

    public void setButtonEventListener(final CommonDialog.IButtonEventListener listener) {
        mButtonEventListener = listener;
    }

    public void removeButtonEventListener() {
        mButtonEventListener = null;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_common_list;
    }

}
