/*
 * Dialog listing the channel history for the current service type. Clicking a row switches to that
 * channel and closes the dialog. The back button closes it, and the clear button empties the
 * history and then closes it. A dialog key listener replaces default D-pad focus moves with a
 * fixed vertical chain (back button, grid rows, clear button) and swallows left/right, page and
 * channel keys. onResume posts the first focus request to the grid, or to the back button when the
 * history is empty. Channel changes go through LiveActivity, which shows a record warning instead
 * when PiP or recording blocks the switch.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.leanback.view.LiveSimpleView;
import tv.solvinia.mytvonline.leanback.view.LiveVerticalGridView;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;
import tv.solvinia.mytvonline.live.adapter.LiveChannelAdapter;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

public class LiveHistoryFragment extends BaseDialog {

    protected ImageButton backButton;
    protected ImageButton clearButton;
    protected TextView mTitleView;
    protected LinearLayout mTitleContainer;

    private LiveVerticalGridView mHistoryVerticalGridView;
    private LiveChannelAdapter mLiveChannelAdapter;

    private final static String TAG = "LiveHistoryFragment";

    public LiveHistoryFragment() {
        super();
        disableBlur();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BaseDialog.STYLE_NO_TITLE, R.style.DialogFragmentTheme);
        // The listener is registered in onCreate so it is in place before the dialog starts taking
        // key events.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                Clog.d(TAG, "dispatchKeyEvent : " + keyEvent.getAction() + " " + keyEvent.getKeyCode());
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_PAGE_UP:
                        case KeyEvent.KEYCODE_PAGE_DOWN:
                        // Page and channel keys are consumed on key down, so they cannot zap or
                        // scroll while the history is open.
                        case KeyEvent.KEYCODE_CHANNEL_UP:
                        case KeyEvent.KEYCODE_CHANNEL_DOWN:
                            return true;
                        // Left and right are consumed on both down and up, so focus never moves
                        // sideways out of the column.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Returning false lets the default handling act on up from the back
                            // button, which is the top of the chain.
                            if (backButton.hasFocus())
                                return false;
                            // Up from the clear button goes to the grid, not to whatever view lies
                            // above it on screen.
                            if (clearButton.hasFocus()) {
                                mHistoryVerticalGridView.requestFocus();
                                return true;
                            }

                            if (mHistoryVerticalGridView.hasFocus()) {
                                // At the first row, or with no selection (-1), up jumps to the
                                // back button. For example, position 0 goes to the back button,
                                // while position 3 returns false so the grid moves up one row
                                // itself.
                                if (mHistoryVerticalGridView.getSelectedPosition() <= 0) {
                                    backButton.requestFocus();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (mHistoryVerticalGridView.hasFocus()) {
                                // Down from the last row goes to the clear button. With 5 items,
                                // position 4 jumps there, and positions 0 to 3 let the grid move
                                // down.
                                if (mHistoryVerticalGridView.getSelectedPosition() == mLiveChannelAdapter.getItemCount() - 1) {
                                    clearButton.requestFocus();
                                    return true;
                                } else {
                                    return false;
                                }
                            }

                            // The clear button is the bottom of the chain, so down from it is left
                            // to the default handling.
                            if (clearButton.hasFocus()) {
                                return false;
                            }

                            // Down from the back button enters the grid at its current selection.
                            if (backButton.hasFocus()) {
                                mHistoryVerticalGridView.requestFocus();
                                return true;
                            }
                            break;
                    }
                } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            return true;
                        // Escape closes the dialog on key up, not key down.
                        case KeyEvent.KEYCODE_ESCAPE:
                            dismiss();
                            return true;
                    }
                }

                // Any key not matched above returns false and goes through normal dialog key
                // handling.
                return false;
            }
        });
    }

    /**
     * Gives each LiveSimpleView row a click listener when its holder is created. The holder's
     * service info is read when the click happens, not when the listener is set.
     */
    private final LiveChannelAdapter.AdapterListener mLiveAdapterListener = new LiveChannelAdapter.AdapterListener() {
        @Override
        public void onCreateViewHolder(final ChannelAdapter.ViewHolder viewHolder) {
            if (viewHolder.getViewHolder().view instanceof LiveSimpleView) {
                LiveSimpleView liveSimpleView = (LiveSimpleView) viewHolder.getViewHolder().view;

                liveSimpleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeChannel(viewHolder.getServiceInfo());
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_history, container, false);

        mTitleContainer = view.findViewById(R.id.title_container);

        mTitleView = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back_icon);
        clearButton = view.findViewById(R.id.clear_icon);

        mTitleView.setText(R.string.channel_history);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history is cleared and the dialog closes at once, so the shown rows never
                // need refreshing.
                LiveManager.getInstance().clearHistory();
                dismiss();
            }
        });

        List <ServiceInfo> HistoryConnected = LiveManager.getInstance().getHistoryChannelList(LiveManager.getInstance().getServiceType());
        // Unless the current channel is flagged adult, the first history entry is dropped before
        // display. For example, [A, B, C] with a non-adult current channel shows B and C.
        if (!HistoryConnected.isEmpty() && !LiveManager.getInstance().getChannelInfo().isAdult()) {
            HistoryConnected.remove(0);
        }

        mHistoryVerticalGridView = (LiveVerticalGridView) view.findViewById(R.id.menu_vertical_grid);
        mHistoryVerticalGridView.setLoop(false);
        mHistoryVerticalGridView.setVerticalSpacing((int) getResources().getDimension(R.dimen.live_simple_vertical_space));
        // The adapter receives the list after that removal, so the grid's item count matches what
        // the key listener checks against.
        mLiveChannelAdapter = new LiveChannelAdapter(getContext(), HistoryConnected, null, 1);
        mHistoryVerticalGridView.setAdapter(mLiveChannelAdapter);
        mLiveChannelAdapter.setAdapterListener(mLiveAdapterListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting runs the focus request on the main thread after onResume returns, when the
        // dialog's views are in place.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With an empty history the grid has nothing to focus, so the back button gets
                // focus.
                if (mLiveChannelAdapter.getItemCount() > 0) {
                    mHistoryVerticalGridView.requestFocus();
                } else {
                    backButton.requestFocus();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void changeChannel(ServiceInfo serviceInfo) {
        // If PiP mode needs a new connection for this channel, or a recording blocks the change, a
        // warning is shown, no switch happens, and the dialog stays open.
        if ((LiveManager.getInstance().isPipMode() && ((LiveActivity) getActivity()).isNewConnectionNeeded(serviceInfo))
                || ((LiveActivity) getActivity()).isChannelChangeBlockedByRecord(serviceInfo))
        {
            ((LiveActivity) getActivity()).showRecordWarningDialog();
        }
        else {
            if (serviceInfo != null) {
                // The group is looked up from history for this channel, so the change uses the
                // group the channel was last watched in.
                GroupItem currentGroup = LiveManager.getInstance().getHistoryGroup(LiveManager.getInstance().getServiceType(), serviceInfo);
                Clog.r(TAG, "changeChannel - " +
                        "serviceInfo : " + serviceInfo +
                        ", id : " + serviceInfo.getSvcId() +
                        ", groupItem : " + currentGroup);
                ((LiveActivity) getActivity()).mCloudTsManager.initCloudTimeShift();
                ((LiveActivity) getActivity()).changeChannel(serviceInfo, currentGroup);
                // The dialog closes only after a change; a null service info is logged and leaves
                // the dialog open.
                dismiss();
            } else {
                Clog.e(TAG, "changeChannel - invalid service info");
            }
        }
    }
}
