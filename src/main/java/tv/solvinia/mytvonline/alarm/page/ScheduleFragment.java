/*
 * Shows the scheduled alarms in a leanback vertical grid and lets the user edit them, delete
 * several at once and move around with a remote. onResume builds a new ScheduleAdapter from
 * AlarmManager's refreshed list. Later changes all pass through handleAlarmChanged, which reloads
 * the adapter from AlarmManager's current list: a dialog save or delete, a bulk delete, or an
 * alarm response from the TV service. A long press puts the adapter in item mode 1, where clicks
 * toggle checks and the delete icon removes every checked alarm; back leaves that mode. The notify
 * listener is registered in onStart and removed in onStop, and its work is posted through
 * mHandler.
 */
package tv.solvinia.mytvonline.alarm.page;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import java.util.ArrayList;
import java.util.HashSet;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.alarm.AlarmSettingDialog;
import tv.solvinia.mytvonline.alarm.OnAlarmEditListener;
import tv.solvinia.mytvonline.alarm.adapter.ScheduleAdapter;
import tv.solvinia.mytvonline.alarm.model.ScheduleItem;
import tv.solvinia.mytvonline.alarm.view.ScheduleItemView;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

public class ScheduleFragment extends Fragment implements View.OnClickListener, IDispatchKeyEvent {
    private VerticalGridView verticalGridView = null;
    private ScheduleAdapter scheduleAdapter = null;
    private RelativeLayout mDeleteLayout = null;
    private TextView mIconDeleteText = null;
    private ImageButton mBackIcon = null;
    private Handler mHandler = new Handler();
    /**
     * Gets TV service messages and acts only on alarm responses. It re-posts them to mHandler, so
     * the adapter is touched on the thread whose looper mHandler was built with, not on the
     * caller's thread.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msg, Bundle bundle) {
            // alarm list changed on the tv service side
            if (msg == TTVNotifyMessage.NOTIFYMSG_SYSTEM_AlarmResponse) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleNotifyAlarmResponse();
                    }
                });
            }
        }
    };
    /**
     * Limits the help toast to the first onResume of this fragment instance, so it does not appear
     * on every return to the screen.
     */
    private boolean mIsFirstTime = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_schedule, container,false);
        rootView.setBackground(MolUtils.getWallpaper(getContext()));

        mBackIcon = rootView.findViewById(R.id.back_icon);
        verticalGridView = rootView.findViewById(R.id.schedule_grid);
        RelativeLayout iconBg = rootView.findViewById(R.id.schedule_delete_icon_bg);
        mIconDeleteText = rootView.findViewById(R.id.schedule_delete_name);
        mDeleteLayout = rootView.findViewById(R.id.schedule_delete_layout);

        mBackIcon.setOnClickListener(this);

        // Bulk delete gathers the alarm numbers of checked rows into a set. The type check skips
        // date headers, and a number that repeats across rows is passed to deleteAlarms once.
        iconBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashSet<Integer> alarmNumberSet = new HashSet<>();

                for (int i=0; i < scheduleAdapter.getItemCount(); i++) {
                    ScheduleItem currentItem = scheduleAdapter.getItem(i);

                    if (currentItem.isCheck() && currentItem.getItemType() == ScheduleItem.ITEM_TYPE_SCHEDULE) {
                        int alarmNumber = currentItem.getAlarmItem().getAlarm().getNumber();

                        if (!alarmNumberSet.contains(alarmNumber)) {
                            alarmNumberSet.add(alarmNumber);
                        }
                    }
                }

                AlarmManager.getInstance().deleteAlarms(alarmNumberSet);
                // Returns the adapter to normal mode and hides the delete bar before the list is
                // reloaded.
                scheduleAdapter.setItemMode(0);
                mDeleteLayout.setVisibility(View.GONE);
                // The reload runs before the reselect so that setSelectedPosition clamps against
                // the shorter list. For example, with 6 rows, position 5 selected and 3 rows
                // removed, the selection becomes 2.
                handleAlarmChanged();
                setSelectedPosition(verticalGridView.getSelectedPosition());
            }
        });

        // The delete label is visible only while its icon has focus.
        iconBg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mIconDeleteText.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        // One-shot listener: it gives the grid focus after its first layout and then unregisters
        // itself. Later layouts therefore do not pull focus back from the back icon or the delete
        // icon.
        verticalGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                verticalGridView.requestFocus();
                verticalGridView.removeOnLayoutChangeListener(this);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the removal in onStop, so notifications only arrive between start and stop.
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume replaces the adapter instead of refreshing it. updateAlarmList runs before
        // getAlarmList so the new adapter starts from a refreshed list.
        LiveManager.getInstance().changeAppState(TAppState.STATE_TimerMgr);
        scheduleAdapter = new ScheduleAdapter();
        AlarmManager.getInstance().updateAlarmList();
        ArrayList<AlarmItem> alarmItems = AlarmManager.getInstance().getAlarmList();
        scheduleAdapter.setScheduleItems(getActivity(), alarmItems);
        scheduleAdapter.setAdapterListener(mAdapterListener);
        verticalGridView.setAdapter(scheduleAdapter);

        if (mIsFirstTime) {
            // The help toast needs on-screen help enabled and at least one alarm.
            if (PrefManager.getInstance().isOnScreenHelpEnabled() && !alarmItems.isEmpty()) {
                MolUtils.showToast(getContext(), R.string.msg_toast_help, Toast.LENGTH_SHORT);
            }

            mIsFirstTime = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any alarm refresh still queued, so none runs after the fragment has stopped.
        mHandler.removeCallbacksAndMessages(null);

        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_icon) {
            getActivity().finish();
        }
    }

    /**
     * Moves the selection off positions that have no alarm row. With 6 rows, a previous position
     * of 5 or more becomes 5. A header at 2 becomes 3. A position below count - 1 is used as an
     * adapter index.
     */
    private void setSelectedPosition(int prevPosition) {
        if (scheduleAdapter.getItemCount() > 0) {
            // Positions at or past the last index are clamped to it. This also covers a selection
            // left beyond a list that has just shrunk.
            if (prevPosition >= scheduleAdapter.getItemCount() - 1) { // last
                prevPosition = scheduleAdapter.getItemCount() - 1;
            }
            else if (scheduleAdapter.getItem(prevPosition).getItemType() == ScheduleItem.ITEM_TYPE_NORMAL) {
                // skip the date header
                prevPosition += 1;
            }

            verticalGridView.requestFocus();
            verticalGridView.setSelectedPosition(prevPosition);
        }
        else {
            // An empty list has no valid position, so only a log entry is written.
            Clog.e("ScheduleFragment", "setSelectedPosition - has no item");
        }
    }

    private void handleNotifyAlarmResponse() {
        Clog.r("ScheduleFragment", "handleNotifyAlarmResponse");

        // The change came from the service, so AlarmManager is asked to refresh its list before
        // the adapter is reloaded. handleAlarmChanged alone does not refresh it.
        AlarmManager.getInstance().updateAlarmList();
        handleAlarmChanged();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    Clog.r("ScheduleFragment", "verticalGrid selected : " + verticalGridView.getSelectedPosition());
                    // Moving up from index 1 jumps to the back icon and consumes the key, so
                    // moving up never lands the grid on index 0.
                    if (verticalGridView.hasFocus() && verticalGridView.getSelectedPosition() == 1) {
                        mBackIcon.requestFocus();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // In delete mode, back returns to normal mode and is consumed. Otherwise the
                    // case falls through to default and the method returns false, leaving back to
                    // the caller.
                    if (scheduleAdapter.getItemMode() == 1) {
                        // return to normal mode
                        scheduleAdapter.setItemMode(0);
                        mDeleteLayout.setVisibility(View.GONE);
                        verticalGridView.requestFocus();
                        scheduleAdapter.notifyDataSetChanged();
                        return true;
                    }

                default:
                    break;
            }
        }

        return false;
    }

    private void handleOnScheduleItemClick(ScheduleItemView itemView) {
        ScheduleItem scheduleItem = itemView.getScheduleItem();

        // Toggles the check on the model and on the view together, so the stored flag and the
        // visible box agree.
        if (scheduleItem.getItemMode() == 1) {
            // delete alarm mode
            scheduleItem.setCheck(!scheduleItem.isCheck());
            itemView.setCheck(scheduleItem.isCheck());
        }
        else {
            // In normal mode a click opens the setting dialog. A save only reloads the list; a
            // delete also reselects, because rows were removed.
            AlarmSettingDialog.showAlarmSettingDialog(scheduleItem.getAlarmItem(), getActivity(), new OnAlarmEditListener() {
                @Override
                public void handleAlarmSaved(AlarmItem alarmItem) {
                    handleAlarmChanged();
                }

                @Override
                public void handleAlarmDeleted(AlarmItem alarmItem) {
                    handleAlarmChanged();
                    setSelectedPosition(verticalGridView.getSelectedPosition());
                }
            });
        }
    }

    private void handleAlarmChanged() {
        // Reads AlarmManager's current list without refreshing it, then redraws every row. Callers
        // that need fresh data must call updateAlarmList first.
        scheduleAdapter.setScheduleItems(getContext(), AlarmManager.getInstance().getAlarmList());
        scheduleAdapter.notifyDataSetChanged();
    }

    /**
     * Attaches click and long-click handlers once for each created holder. The handlers read the
     * row's ScheduleItem when the event happens, so they still act on the right item after the
     * holder is rebound.
     */
    private final ScheduleAdapter.AdapterListener mAdapterListener = new ScheduleAdapter.AdapterListener() {
        @Override
        public void onCreate(final ScheduleAdapter.ViewHolder holder) {
            View view = holder.getViewHolder().view;

            if (view instanceof ScheduleItemView) {
                final ScheduleItemView scheduleItemView = (ScheduleItemView) view;
                scheduleItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleOnScheduleItemClick(scheduleItemView);
                    }
                });

                scheduleItemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press enters delete mode only from normal mode and checks the
                        // pressed row. In delete mode it returns false, so the press is not
                        // consumed.
                        if (scheduleAdapter.getItemMode() == ScheduleItem.ITEM_MODE_NORMAL) {
                            // start item delete mode
                            scheduleAdapter.setItemMode(1);
                            scheduleItemView.getScheduleItem().setCheck(true);
                            scheduleItemView.setCheck(true);
                            mDeleteLayout.setVisibility(View.VISIBLE);
                            // Redraws all rows so that each one shows the delete-mode state.
                            scheduleAdapter.notifyDataSetChanged();
                            return true;
                        }

                        return false;
                    }
                });
            }
        }
    };
}
