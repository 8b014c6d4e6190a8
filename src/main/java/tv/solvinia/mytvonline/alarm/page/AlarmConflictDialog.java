/*
 * Shows one alarm beside the alarms it conflicts with, grouping the conflicts by channel into rows
 * of a vertical grid whose time window is widened around the alarm. The factory packs the alarm
 * and conflict list into the arguments bundle, onCreate reads them back, and onCreateView builds
 * the alarm row and the grid. After that, key, click and focus callbacks drive a two-stage flow
 * shared through isReady. The first action press switches the adapter to mode 1, and a second
 * press calls onUserConfirmed and dismisses. Back or discard in that stage returns to mode 0. The
 * adapter's selection callback posts a runnable that places a description panel next to the chosen
 * alarm cell.
 */
package tv.solvinia.mytvonline.alarm.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.adapter.AlarmConflictGridAdapter;
import tv.solvinia.mytvonline.alarm.model.ConflictItem;
import tv.solvinia.mytvonline.alarm.view.AlarmItemView;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.leanback.presenter.ConflictGridPresenter;
import tv.solvinia.mytvonline.leanback.view.EpgGridRowView;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

/**
 * Serves as its own key, click and focus listener, so each handler below branches on the key code
 * or the view id.
 */
public class AlarmConflictDialog extends BaseDialog
        implements DialogInterface.OnKeyListener, View.OnClickListener, View.OnFocusChangeListener {

    private VerticalGridView verticalGridView = null;
    private Button mActionButton = null;
    private Button mDiscardButton = null;
    private AlarmItemView mAlarmItemView = null;
    private LinearLayout mAlarmDescLayout = null;
    private TextView mAlarmDescName = null;
    private TextView mAlarmDescTime = null;
    /**
     * Set through setConflictList and may stay null, which onClick checks before calling it.
     */
    private IConflictListener mConflictListener;

    private AlarmItem mAlarmItem = null;
    private ArrayList<AlarmItem> mConflictList = null;
    private AlarmConflictGridAdapter alarmConflictGridAdapter = null;
    /**
     * Presenter of the grid row last reported as selected; the left and right key handlers move
     * focus through it, and it stays null until a row is selected.
     */
    private ConflictGridPresenter curPresenter = null;
    /**
     * One reused runnable: removing it before each post keeps at most one description update
     * pending, and that update uses the most recently selected view.
     */
    private AlarmSelectedRunnable mAlarmSelectedRunnable = new AlarmSelectedRunnable();
    private Handler uiHandler = new Handler();
    /**
     * True only in the confirm stage entered by the first action press; Back and discard clear it.
     */
    private boolean isReady = false;

    /**
     * Values travel in the arguments bundle, so a recreated fragment still finds them; the keys
     * must match those read in onCreate.
     */
    public static AlarmConflictDialog newAlarmConflictDialog(
            AlarmItem alarmItem, ArrayList<AlarmItem> conflictList) {
        AlarmConflictDialog conflictDialog = new AlarmConflictDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_alarm_item", alarmItem);
        bundle.putParcelableArrayList("param_conflict_list", conflictList);
        conflictDialog.setArguments(bundle);
        return conflictDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments returns null when the dialog was not built by newAlarmConflictDialog, and
        // this line would then throw.
        mAlarmItem = getArguments().getParcelable("param_alarm_item");
        mConflictList = getArguments().getParcelableArrayList("param_conflict_list");
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);

        setOnKeyListener(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.dialog_alarm_conflict, container, false);
        EpgGridRowView alarmRowView = (EpgGridRowView) root.findViewById(R.id.alarm_conflict_alarm);
        verticalGridView = (VerticalGridView) root.findViewById(R.id.alarm_conflict_vertical_grid);
        mActionButton = (Button) root.findViewById(R.id.alarm_conflict_button_action);
        mDiscardButton = (Button) root.findViewById(R.id.alarm_conflict_button_discard);
        mAlarmDescLayout = (LinearLayout) root.findViewById(R.id.alarm_conflict_desc);
        mAlarmDescName = (TextView) root.findViewById(R.id.alarm_conflict_desc_name);
        mAlarmDescTime = (TextView) root.findViewById(R.id.alarm_conflict_desc_time);
        TextView date = (TextView) root.findViewById(R.id.alarm_conflict_date);
        TextView startTime = (TextView) root.findViewById(R.id.alarm_conflict_start_time);
        TextView endTime = (TextView) root.findViewById(R.id.alarm_conflict_end_time);

        mActionButton.setOnClickListener(this);
        mDiscardButton.setOnClickListener(this);
        mActionButton.setOnFocusChangeListener(this);
        mDiscardButton.setOnFocusChangeListener(this);

        // The top row holds only the alarm itself, on its channel looked up by service index
        // across all channels.
        alarmRowView.setFocused(true);
        int svcIdx = mAlarmItem.getChannel().getIndex();
        ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfoBySvcIndexInAll(svcIdx);
        alarmRowView.updateChannelView(serviceInfo);
        // The alarm cell is fixed-width and fills the row height; its margins, background and
        // alarm are set below before it is added to the row.
        mAlarmItemView = new AlarmItemView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.alarm_conflict_alarm_width),
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Date and times use the user's format patterns from TimeUtils and the default locale.
        date.setText(new SimpleDateFormat(TimeUtils.getDateFormat(getActivity()))
                .format(mAlarmItem.getAlarm().getStartTimeMs()));
        SimpleDateFormat timeFormat = new SimpleDateFormat(TimeUtils.getTimeFormat(getActivity()));
        startTime.setText(timeFormat.format(mAlarmItem.getAlarm().getStartTimeMs()));
        endTime.setText(timeFormat.format(mAlarmItem.getAlarm().getEndTimeMs()));

        int marginHor = getResources().getDimensionPixelOffset(R.dimen.alarm_conflict_alarm_margin);
        params.setMargins(marginHor, 0, marginHor, 0);
        mAlarmItemView.setLayoutParams(params);
        mAlarmItemView.setBackgroundResource(R.drawable.selector_alarm_item_bg);
        mAlarmItemView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mAlarmItemView.setAlarm(mAlarmItem);
        alarmRowView.addGridItemView(mAlarmItemView);

        // The grid and its adapter are built only when there are conflicts.
        if (mConflictList != null && mConflictList.size() > 0) {
            // Widen the shown time range by 5/12 of the alarm duration on each side
            long time5Minute = mAlarmItem.getAlarm().getDurationMs() * 5 / 12;
            // For a 60-minute alarm, 3,600,000 ms * 5 / 12 = 1,500,000 ms (25 minutes), so a
            // 20:00–21:00 alarm is shown across 19:35–21:25; multiplying before dividing keeps the
            // long arithmetic from truncating early.
            long startTime5Minute = mAlarmItem.getAlarm().getStartTimeMs() - time5Minute;
            long endTime5Minute = mAlarmItem.getAlarm().getEndTimeMs() + time5Minute;

            // Group conflicting alarms by channel
            ArrayList<ConflictItem> conflictItemList = new ArrayList<>();
            for (int i = 0; i < mConflictList.size(); i++) {
                AlarmItem item = mConflictList.get(i);

                boolean isCanGroup = true;
                ServiceInfo itemServiceInfo = null;
                // For a connected server the channel comes from the live channel list; otherwise a
                // ServiceInfo is built from the name, LCN and type stored in the alarm, with the
                // other numeric fields zero.
                if (ConnectionsManager.getInstance().isConnectedServer(item.getServer().getDbId())) {
                    itemServiceInfo = LiveManager.getInstance().getChannelInfoBySvcIndexInAll(item.getChannel().getIndex());
                } else {
                    // Service index packs the server db id into the upper 16 bits
                    int itemSvcIdx = (item.getServer().getDbId() << 16) | item.getChannel().getIndex();
                    itemServiceInfo = new ServiceInfo(0L, 0, 0, 0, item.getChannel().getName(),
                            "", item.getChannel().getLcn(), item.getChannel().getType(), itemSvcIdx, 0, 0);
                }
                // A linear search matches on service index, and the first matching group receives
                // the alarm, so each group keeps the order of the input list.
                for (int j = 0; j < conflictItemList.size(); j++) {
                    ConflictItem conflictItem = conflictItemList.get(j);
                    if (conflictItem.getServiceInfo().getServiceIndex() == itemServiceInfo.getServiceIndex()) {
                        conflictItem.getAlarmItems().add(item);
                        isCanGroup = false;
                        break;
                    }
                }
                // An alarm that matched no group starts a new one, so groups appear in the order
                // of their first alarm.
                if (isCanGroup) {
                    ArrayList<AlarmItem> alarmItems = new ArrayList<>();
                    alarmItems.add(item);
                    conflictItemList.add(new ConflictItem(itemServiceInfo, alarmItems));
                }
            }

            // The adapter gets the widened window computed above; mode 0 is the normal state that
            // Back and discard restore.
            alarmConflictGridAdapter = new AlarmConflictGridAdapter(
                    getActivity(), conflictItemList, startTime5Minute, endTime5Minute);
            alarmConflictGridAdapter.setMode(0);
            alarmConflictGridAdapter.setAdapterListener(new AlarmConflictGridAdapter.AdapterListener() {
                @Override
                public void onAlarmItemViewSelected(AlarmItemView itemView) {
                    Clog.r("AlarmConflictDialog", "onAlarmItemViewSelected");
                    // Removing then posting collapses quick successive selections into a single
                    // run on a later pass of the UI loop.
                    uiHandler.removeCallbacks(mAlarmSelectedRunnable);
                    mAlarmSelectedRunnable.alarmItemView = itemView;
                    uiHandler.post(mAlarmSelectedRunnable);
                }
            });
            verticalGridView.setAdapter(alarmConflictGridAdapter);
            verticalGridView.setVerticalSpacing((int) getResources().getDimension(R.dimen.default_vertical_grid_spacing));
            verticalGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    // Position -1 means nothing is selected; otherwise the selected row's
                    // presenter gets active focus and is stored for the left and right keys.
                    if (position != -1) {
                        curPresenter = ((AlarmConflictGridAdapter.ViewHolder) child).getPresenter();
                        curPresenter.activeFocus(true);
                    }
                }

                @Override
                public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
                }
            });
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only views currently attached to the grid are visited, and each one's presenter drops
        // its conflict view holder; the cast assumes every child came from
        // AlarmConflictGridAdapter.
        for (int i = 0; i < verticalGridView.getChildCount(); i++) {
            View child = verticalGridView.getChildAt(i);
            if (child != null) {
                RecyclerView.ViewHolder viewHolder = verticalGridView.getChildViewHolder(child);
                ConflictGridPresenter presenter = ((AlarmConflictGridAdapter.ViewHolder) viewHolder).getPresenter();
                presenter.clearConflictViewHolder();
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Only key-down events are handled, and only Back in the confirm stage is consumed; every
        // other case returns false so normal key handling continues.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // Left and right move focus between cells within the selected row, and only
                    // while the grid holds focus with a real selection.
                    if (verticalGridView.hasFocus() && verticalGridView.getSelectedPosition() != RecyclerView.NO_POSITION) {
                        curPresenter.nextFocus();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (verticalGridView.hasFocus() && verticalGridView.getSelectedPosition() != RecyclerView.NO_POSITION) {
                        curPresenter.preFocus();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    // Down on the last row sends focus to the action button.
                    if (verticalGridView.getSelectedPosition() == alarmConflictGridAdapter.getItemCount() - 1) {
                        mActionButton.requestFocus();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_BACK: {
                    // Back in the confirm stage undoes it the same way as discard and consumes the
                    // key; otherwise the case falls through to return false, leaving the dialog's
                    // default Back handling in place.
                    if (isReady) {
                        isReady = false;
                        // Pressing up from either button reaches the grid again, undoing the
                        // redirect set when the confirm stage began.
                        mActionButton.setNextFocusUpId(R.id.alarm_conflict_vertical_grid);
                        mDiscardButton.setNextFocusUpId(R.id.alarm_conflict_vertical_grid);
                        mAlarmItemView.setActivated(false);
                        alarmConflictGridAdapter.setMode(0);
                        alarmConflictGridAdapter.notifyDataSetChanged();
                        mActionButton.setText(R.string.conflict_delete_all);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The first press enters the confirm stage and relabels the button; the second press
            // notifies the listener, if any, and closes the dialog.
            case R.id.alarm_conflict_button_action: {
                if (isReady) {
                    if (mConflictListener != null) {
                        mConflictListener.onUserConfirmed();
                    }
                    dismiss();
                } else {
                    isReady = true;
                    mAlarmItemView.setActivated(true);
                    alarmConflictGridAdapter.setMode(1);
                    alarmConflictGridAdapter.notifyDataSetChanged();
                    mActionButton.setText(R.string.conflict_confirm_changes);
                    // In the confirm stage, pressing up from a button stays on that button, so
                    // focus cannot reach the grid until the stage is left.
                    mActionButton.setNextFocusUpId(R.id.alarm_conflict_button_action);
                    mDiscardButton.setNextFocusUpId(R.id.alarm_conflict_button_discard);
                }
                break;
            }
            case R.id.alarm_conflict_button_discard: {
                // In the confirm stage this undoes it without closing; otherwise it closes without
                // calling the listener.
                if (isReady) {
                    isReady = false;
                    mActionButton.setNextFocusUpId(R.id.alarm_conflict_vertical_grid);
                    mDiscardButton.setNextFocusUpId(R.id.alarm_conflict_vertical_grid);
                    mAlarmItemView.setActivated(false);
                    alarmConflictGridAdapter.setMode(0);
                    alarmConflictGridAdapter.notifyDataSetChanged();
                    mActionButton.setText(R.string.conflict_delete_all);
                } else {
                    dismiss();
                }
                break;
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.alarm_conflict_button_action:
            case R.id.alarm_conflict_button_discard: {
                // The description panel is hidden whenever either button gains focus and reappears
                // when the runnable runs for the next selected alarm.
                if (hasFocus) {
                    mAlarmDescLayout.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    public interface IConflictListener {
        void onUserConfirmed();
    }

    /**
     * Reads the view stored by onAlarmItemViewSelected just before the post, so each run describes
     * the latest selection.
     */
    private class AlarmSelectedRunnable implements Runnable {
        AlarmItemView alarmItemView;

        @Override
        public void run() {
            Clog.r("AlarmConflictDialog", "onAlarmItemView E");
            AlarmItem alarmItem = alarmItemView.getAlarm();

            mAlarmDescLayout.setVisibility(View.VISIBLE);
            mAlarmDescName.setText(alarmItem.getAlarm().getEventName());

            SimpleDateFormat format = new SimpleDateFormat(
                    TimeUtils.getTimeFormat(getActivity()), Locale.US);
            String startTime = format.format(alarmItem.getAlarm().getStartTimeMs());
            String endTime = format.format(alarmItem.getAlarm().getEndTimeMs());
            // For example, start 20:00, end 21:00 and 60 minutes give "20:00 - 21:00(60" followed
            // by the min string.
            String time = startTime + " - " + endTime + "(" + alarmItem.getAlarm().getDurationMinute() + getString(R.string.min) + ")";
            mAlarmDescTime.setText(time);

            int[] location = new int[2];
            // The panel is placed from the cell's screen position, shifted right of its left edge
            // and above its top edge by the dimension offsets, and the cast requires the panel's
            // parent to be a RelativeLayout.
            alarmItemView.getLocationOnScreen(location);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAlarmDescLayout.getLayoutParams();
            params.setMargins(
                    location[0] + getResources().getDimensionPixelOffset(R.dimen.alarm_conflict_alarm_desc_margin_left),
                    location[1] - getResources().getDimensionPixelOffset(R.dimen.alarm_conflict_alarm_desc_margin_bottom), 0, 0);
            mAlarmDescLayout.setLayoutParams(params);
        }

    }

    /**
     * Stores the listener called on the second action press; it needs to be set before then for
     * confirmation to be reported.
     */
    public void setConflictList(IConflictListener conflictListener) {
        mConflictListener = conflictListener;
    }

}
