/*
 * Binds an Epg item to an EpgSingleView showing its start time, a live badge when it is playing
 * now, a catch-up badge, an alarm icon and its name and description; items that are not Epg leave
 * the view unchanged, and the view's selected state follows its focus.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import tv.solvinia.formulerlib.config.TAlarmType;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.leanback.view.EpgSingleView;
import tv.solvinia.mytvonline.live.page.EpgSingleFragment;
import tv.solvinia.mytvonline.real.R;

public class EpgSinglePresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final EpgSingleView epgSingleView = new EpgSingleView(parent.getContext());
        epgSingleView.setFocusable(true);
        epgSingleView.setFocusableInTouchMode(true);
        // Selected state mirrors focus, so the view's selected styling shows only while it is
        // focused.
        epgSingleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    epgSingleView.setSelected(true);
                } else {
                    epgSingleView.setSelected(false);
                }
            }
        });

        return new ViewHolder(epgSingleView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof Epg) {
            final Epg epg = (Epg) item;
            EpgSingleView epgSingleView = (EpgSingleView) viewHolder.view;

            epgSingleView.setTimeText(EpgSingleFragment.getEpgSingleSimpleDateFormat()
                    .format(epg.getStartTimeMs()));
            // Live is judged against the clock at bind time only; the badge does not change while
            // the view stays bound.
            epgSingleView.setLiveVisibility(epg.isPlaying(System.currentTimeMillis())
                    ? View.VISIBLE : View.GONE);
            epgSingleView.setCatchUpVisibility(epg.isCatchup() ? View.VISIBLE : View.GONE);

            // -1 stands for no alarm and falls to the default case, hiding the icon; a play alarm
            // shows the remind icon, a recording alarm the rec icon, any other type hides it.
            int type = -1;
            final AlarmItem alarmItem = AlarmManager.getInstance().getAlarm(epg);
            if (alarmItem != null) {
                type = alarmItem.getAlarm().getType();
            }
            int visibility = View.GONE;
            switch (type) {
                case TAlarmType.Alarm_Play: // remind
                    epgSingleView.setRemindImageResource(R.drawable.ic_remind);
                    visibility = View.VISIBLE;
                    break;
                case TAlarmType.Alarm_Recording: // record
                    epgSingleView.setRemindImageResource(R.drawable.ic_rec);
                    visibility = View.VISIBLE;
                    break;
                default:
                    break;
            }
            epgSingleView.setRemindVisibility(visibility);

            epgSingleView.setEpgName(epg.getName());
            epgSingleView.setEpgDescription(epg.getDescription());
        }
    }

    /**
     * Nothing is held per view, so there is nothing to release.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
