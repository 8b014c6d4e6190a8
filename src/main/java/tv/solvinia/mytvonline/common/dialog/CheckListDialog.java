/*
 * Shows a dialog with a one-column leanback list of checkable items and one action button under
 * it, on top of CommonDialog's header, title and message. The constructor wraps the given items in
 * a ListItemDialogAdapter and stores a start row. onCreateView sizes the list, wires the adapter
 * and the button, selects that row, and asks for list focus after the first layout pass. A row
 * click calls setChecked on that item and posts a message to a handler, which then redraws only
 * that row. Up and down presses at the ends of the list move focus to the header back button or to
 * the action button.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import tv.solvinia.mytvonline.real.R;

public class CheckListDialog extends CommonDialog implements IDispatchKeyEvent {
    private static final String TAG = "CheckListDialog";
    /**
     * Message.what code for a row click; the handler redraws row arg1, and onPause drops any such
     * message still queued.
     */
    private static final int ITEM_CLICK = 1;
    /**
     * Row selected when the view is built; it is applied through setBtnSelection only after the
     * adapter has been attached.
     */
    private int mStartPosition;
    private Button mButton;
    private VerticalGridView mVerticalGridView;
    private ListItemDialogAdapter mRecyclerAdapter;
    private IButtonEventListener mButtonEventListener;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the dialog.
     */
    private Handler mHandler;
    /**
     * At WRAP_CONTENT the list keeps the width from the layout file; any other value replaces that
     * width in onCreateView.
     */
    int listviewWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Arguments are kept in fields, not in a Bundle. The adapter is built here, so getListData
     * works before any view exists.
     */
    public CheckListDialog(String title, String msg, String commonTitle, String btnText, ArrayList<ListDialogItem> listData, int pos,
                           IButtonEventListener btnEventListener) {
        super(title, msg, commonTitle);
        // Made before any view exists because row clicks post their redraw requests to it.
        mHandler = new UiHandler(this);
        this.mFirstBtnText = btnText;
        this.mStartPosition = pos;
        setButtonEventListener(btnEventListener);
        mRecyclerAdapter = new ListItemDialogAdapter(listData);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Sends every key event on the dialog window through moveFocus; a false result leaves the
        // key to default focus navigation.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return moveFocus(event);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The base class inflates the getLayoutId layout and binds mCommonTitleView, which
        // moveFocus reads later.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mButton = (Button) rootView.findViewById(R.id.button);
        mVerticalGridView = (VerticalGridView) rootView.findViewById(R.id.vertical_grid);

        mButton.setVisibility(View.VISIBLE);
        mButton.setText(mFirstBtnText);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null after removeButtonEventListener, and then a click does
                // nothing; otherwise it receives R.id.button as the id.
                if (mButtonEventListener != null) {
                    mButtonEventListener.onButtonClicked(R.id.button);
                }
            }
        });
        // Height is set from the item count before the adapter is attached; for example 3 items
        // give three row heights and 12 items are capped at seven.
        resetLayout(mRecyclerAdapter.getItemCount());
        mVerticalGridView.setOnChildViewHolderSelectedListener(mRowSelectedListener);
        mVerticalGridView.setAdapter(mRecyclerAdapter);
        mRecyclerAdapter.setAdapterListener(mAdapterListener);

        // This cast, like the one in resetLayout, requires the grid's parent in the layout to be a
        // LinearLayout.
        if (listviewWidth != ViewGroup.LayoutParams.WRAP_CONTENT) {
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) mVerticalGridView.getLayoutParams();
            lp.width = listviewWidth;
            mVerticalGridView.setLayoutParams(lp);
        }
        // Runs after setAdapter so the grid has rows to select; mVerticalGridView is bound by now,
        // so the grid selection is applied too.
        setBtnSelection(this.mStartPosition);
        // Focus is requested on the first layout change, once rows exist. The listener removes
        // itself, so later layouts, such as a row redraw, do not pull focus back to the list.
        mVerticalGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mVerticalGridView.requestFocus();
                mVerticalGridView.removeOnLayoutChangeListener(this);
            }
        });
        return rootView;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_common_list;
    }

    /**
     * When getDialog() returns a dialog this returns false at once and leaves keys to the dialog
     * key listener set in onCreate; it calls moveFocus directly only when there is no dialog.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Dialog dialog = getDialog();
        if (dialog != null) return false;

        return moveFocus(event);
    }

    /**
     * Acts on key-down only and returns true only when it moved focus itself. For example, with 5
     * items and row 4 selected, DOWN moves to the visible button; UP on row 0 moves to the header
     * back button only if the header is visible.
     */
    private boolean moveFocus(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (mVerticalGridView.getSelectedPosition() == 0 && mCommonTitleView.getVisibility() == View.VISIBLE) {
                        mVerticalGridView.clearFocus();
                        mCommonTitleView.requestBackBtnFocus();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // This test comes before the last-row test, so DOWN from the back button
                    // always lands in the list, even when the list has a single row.
                    if (mCommonTitleView.hasBackBtnFocus()) {
                        mCommonTitleView.clearBackBtnFocus();
                        mVerticalGridView.requestFocus();
                        return true;
                    }
                    int curPos = mVerticalGridView.getSelectedPosition();
                    if (curPos == mRecyclerAdapter.getItemCount()-1 && mButton.getVisibility() == View.VISIBLE) {
                        mVerticalGridView.clearFocus();
                        mButton.requestFocus();
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Height is the dimen dialog_type1_btn_height times the visible row count; for example a 60px
     * dimen and 10 items give 420px, and 0 items give 0. getActivity() must be non-null, so this
     * runs only while the dialog is attached.
     */
    private void resetLayout(int size) {
        //리스트 아이템의 갯수에 따라 높이를 조정하며 최대 7개까지 보여준다
        int maxSize = size > 7 ? 7 : size;
        int spc = (int) (getActivity().getResources().getDimension(R.dimen.dialog_type1_btn_height)*maxSize);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVerticalGridView.getLayoutParams();
        lp.height = spc;
        mVerticalGridView.setLayoutParams(lp);

        // With no spacing between rows, the computed height fits exactly the capped number of
        // rows.
        mVerticalGridView.setVerticalSpacing(0);
        mVerticalGridView.requestLayout();
    }

    /**
     * Clicks change these items in place, so callers can read each item's checked state from this
     * list.
     */
    public ArrayList<ListDialogItem> getListData() {
        return mRecyclerAdapter.getListData();
    }

    /**
     * Runs for each new view holder and attaches the row click handler once per holder, not on
     * every bind.
     */
    private final ListItemDialogAdapter.AdapterListener mAdapterListener = new ListItemDialogAdapter.AdapterListener() {
        @Override
        public void onCreate(final ListItemDialogAdapter.ViewHolder viewHolder) {
            viewHolder.getViewHolder().view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because holders are recycled;
                    // NO_POSITION, returned while the adapter has pending updates, is ignored.
                    int pos = viewHolder.getAdapterPosition();
                    Log.v(TAG, "onItemClick : " + pos);
                    if (pos != RecyclerView.NO_POSITION) {
                        getListData().get(pos).setChecked();
                        // Only the redraw goes through the handler, so notifyItemChanged runs
                        // after this click callback has returned; the item's data has already
                        // changed by then.
                        mHandler.sendMessage(Message.obtain(mHandler, ITEM_CLICK, pos, 0));
                    }
                }
            });
        }
    };

    private final OnChildViewHolderSelectedListener mRowSelectedListener =
            new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                }
            };

    /**
     * Static class holding only a WeakReference, so a queued message does not keep the dialog
     * reachable.
     */
    private static class UiHandler extends Handler {
        WeakReference<CheckListDialog> weakFragment;
        UiHandler(CheckListDialog fragment) {
            weakFragment = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ITEM_CLICK:
                    //리스트아이템 클릭 이후 핸드러 처리
                    int pos = msg.arg1;
                    CheckListDialog parent = weakFragment.get();
                    // Only the clicked row is rebound, which shows its new checked state without
                    // resetting the rest of the list.
                    parent.mRecyclerAdapter.notifyItemChanged(pos);
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Queued redraws are dropped on pause; the checked state in the list data was already
        // changed at click time, so only the visual refresh is lost.
        mHandler.removeMessages(ITEM_CLICK);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void setHoldLastSelectMode(final boolean value) {
        super.setHoldLastSelectMode(value);
    }

    @Override
    public void setBtnSelection(int idx) {
        super.setBtnSelection(idx);
        if( mVerticalGridView == null ) return;
        mVerticalGridView.setSelectedPosition(idx);
    }

    /**
     * Replaces any earlier listener; only one listener receives button clicks.
     */
    public void setButtonEventListener(IButtonEventListener listener) {
        mButtonEventListener = listener;
    }

    public void removeButtonEventListener() {
        mButtonEventListener = null;
    }
}
