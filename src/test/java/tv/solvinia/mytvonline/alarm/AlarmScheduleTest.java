package tv.solvinia.mytvonline.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.solvinia.mytvonline.epg.EpgHost.channel;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.VerticalGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.page.AlarmConflictDialog;
import tv.solvinia.mytvonline.alarm.view.ScheduleItemView;
import tv.solvinia.mytvonline.epg.EpgHost;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.real.R;

/**
 * Reminders and recordings set from the guide as the EPG grid sets them, the conflict of two recordings,
 * and the schedule screen that lists and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class AlarmScheduleTest {
    private EpgHost mHost;
    private final List<AlarmItem> mSaved = new ArrayList<>();
    private final List<AlarmItem> mDeleted = new ArrayList<>();
    private final AlarmEditHelper mHelper = new AlarmEditHelper() {
        @Override
        public void handleAlarmSaved(AlarmItem alarmItem) {
            mSaved.add(alarmItem);
        }

        @Override
        public void handleAlarmDeleted(AlarmItem alarmItem) {
            mDeleted.add(alarmItem);
        }
    };
    private long mAt;

    @Before
    public void setUp() throws Exception {
        mHost = new EpgHost(RuntimeEnvironment.getApplication());
        mHost.connectPortal("");
        EpgHost.awaitFullGuide();
        long now = System.currentTimeMillis();
        mAt = now - now % 3600000L + 2 * 3600000L;
    }

    @After
    public void tearDown() {
        mHost.release();
    }

    private static Epg programmeAt(ServiceInfo channel, long timeMs) {
        return EpgManager.getInstance().getChannelEpg(channel, timeMs, 1).get(0);
    }

    @Test
    public void reminderAndRecordingFromTheGuideAndAConflict() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ServiceInfo cityNews = channel("City News");
        ServiceInfo global = channel("Global 24");
        ServiceInfo sportOne = channel("Sport One");
        Epg news = programmeAt(cityNews, mAt);
        Epg headlines = programmeAt(global, mAt);
        Epg match = programmeAt(sportOne, mAt);

        mHelper.setAlarm(activity, cityNews, news, 0);
        mHelper.setAlarm(activity, global, headlines, 1);
        EpgHost.idle();
        assertEquals(2, mSaved.size());
        AlarmItem reminder = AlarmManager.getInstance().getAlarm(news);
        assertEquals(0, reminder.getAlarm().getType());
        assertEquals(news.getStartTimeMs(), reminder.getAlarm().getStartTimeMs());
        assertEquals(news.getEndTimeMs(), reminder.getAlarm().getEndTimeMs());
        assertEquals(news.getName(), reminder.getAlarm().getEventName());
        assertEquals(cityNews.getServiceIndex(), reminder.getChannel().getIndex());
        assertTrue(AlarmManager.getInstance().getAlarm(headlines).getAlarm().isRec());

        // a second recording at the same time: the conflict is reported with the first one
        mHelper.setAlarm(activity, sportOne, match, 1);
        EpgHost.idle();
        assertEquals(2, mSaved.size());
        AlarmConflictDialog conflict = (AlarmConflictDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("AlarmConflictDialog");
        assertNotNull(conflict);
        ArrayList<AlarmItem> conflicting = conflict.getArguments().getParcelableArrayList("param_conflict_list");
        assertEquals(1, conflicting.size());
        assertEquals(headlines.getName(), conflicting.get(0).getAlarm().getEventName());

        // "delete all", then "confirm changes": the first recording goes, the new one is set
        View action = conflict.getView().findViewById(R.id.alarm_conflict_button_action);
        action.performClick();
        assertEquals(activity.getString(R.string.conflict_confirm_changes), ((TextView) action).getText().toString());
        action.performClick();
        EpgHost.idle();
        assertNull(AlarmManager.getInstance().getAlarm(headlines));
        assertTrue(AlarmManager.getInstance().getAlarm(match).getAlarm().isRec());
        assertEquals(1, mDeleted.size());

        // the same kind again on the same programme removes it
        mHelper.setAlarm(activity, cityNews, news, 0);
        assertNull(AlarmManager.getInstance().getAlarm(news));
        assertEquals(1, AlarmManager.getInstance().getAlarmList().size());
    }

    @Test
    public void scheduleListsAndDeletes() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ServiceInfo cityNews = channel("City News");
        ServiceInfo global = channel("Global 24");
        Epg news = programmeAt(cityNews, mAt);
        Epg headlines = programmeAt(global, mAt + 3600000L);
        mHelper.setAlarm(activity, cityNews, news, 0);
        mHelper.setAlarm(activity, global, headlines, 1);
        assertEquals(2, AlarmManager.getInstance().getAlarmList().size());

        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        EpgHost.idle();
        VerticalGridView grid = schedule.findViewById(R.id.schedule_grid);
        List<ScheduleItemView> rows = new ArrayList<>();
        EpgHost.await("the schedule rows", () -> {
            rows.clear();
            for (int i = 0; i < grid.getChildCount(); i++) {
                ScheduleItemView row = (ScheduleItemView) grid.getChildAt(i);
                if (row.getScheduleItem() != null && row.getScheduleItem().getItemType() == 1) {
                    rows.add(row);
                }
            }
            return rows.size() == 2;
        });
        assertEquals(news.getName(), rows.get(0).getEventName().getText().toString());
        assertEquals("City News", rows.get(0).getChannel().getText().toString());
        assertEquals(headlines.getName(), rows.get(1).getEventName().getText().toString());
        assertEquals("Global 24", rows.get(1).getChannel().getText().toString());

        // a long press starts the delete mode with that row checked; the delete icon removes it
        rows.get(0).performLongClick();
        EpgHost.idle();
        View deleteLayout = schedule.findViewById(R.id.schedule_delete_layout);
        assertEquals(View.VISIBLE, deleteLayout.getVisibility());
        schedule.findViewById(R.id.schedule_delete_icon_bg).performClick();
        EpgHost.idle();
        assertEquals(View.GONE, deleteLayout.getVisibility());
        assertNull(AlarmManager.getInstance().getAlarm(news));
        assertNotNull(AlarmManager.getInstance().getAlarm(headlines));

        // BACK leaves the screen
        schedule.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        schedule.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(schedule.isFinishing());
    }
}
