package tv.solvinia.mytvonline.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.solvinia.mytvonline.epg.EpgHost.channel;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.VerticalGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.alarm.page.AlarmConflictDialog;
import tv.solvinia.mytvonline.alarm.view.ScheduleItemView;
import tv.solvinia.mytvonline.epg.AppHost;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.epg.EpgTimeManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.page.EpgGridFragment;
import tv.solvinia.mytvonline.real.R;

/**
 * Reminders and recordings set in the EPG grid with GREEN and RECORD, the conflict of two recordings, and the
 * schedule screen of the main menu that lists and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AlarmScheduleTest {
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = AppHost.xtream();
        mHost.start();
        mHost.runUntil(() -> EpgService.getEpgAllState().getState() == EpgService.EPG_ALL_COMPLETE);
        // the grid, a day later: every programme in it is ahead
        mHost.press("GUIDE");
        assertTrue(mHost.top() instanceof EpgGridFragment);
        mHost.press("PROG_BLUE");
    }

    @After
    public void tearDown() {
        mHost.release();
    }

    /** The programme of the channel at the grid's focus time. */
    private static Epg focused(String channel) {
        return EpgManager.getInstance().getChannelEpg(channel(channel), EpgTimeManager.getInstance().getFocusTime(), 1).get(0);
    }

    @Test
    public void reminderAndRecordingFromTheGridAndAConflict() throws Exception {
        // GREEN on City News: a reminder of the programme
        mHost.moveFocusTo("City News", "DPAD_DOWN");
        Epg news = focused("City News");
        mHost.press("PROG_GREEN");
        AlarmItem reminder = AlarmManager.getInstance().getAlarm(news);
        assertNotNull(reminder);
        assertEquals(0, reminder.getAlarm().getType());
        assertEquals(news.getStartTimeMs(), reminder.getAlarm().getStartTimeMs());
        assertEquals(news.getEndTimeMs(), reminder.getAlarm().getEndTimeMs());
        assertEquals(news.getName(), reminder.getAlarm().getEventName());
        assertEquals(channel("City News").getServiceIndex(), reminder.getChannel().getIndex());

        // RECORD on Global 24 and then on Parliament Live at the same time: the second recording conflicts
        mHost.moveFocusTo("Global 24", "DPAD_DOWN");
        Epg headlines = focused("Global 24");
        mHost.press("MEDIA_RECORD");
        assertTrue(AlarmManager.getInstance().getAlarm(headlines).getAlarm().isRec());
        mHost.moveFocusTo("Parliament Live", "DPAD_DOWN");
        Epg debate = focused("Parliament Live");
        mHost.press("MEDIA_RECORD");
        assertNull(AlarmManager.getInstance().getAlarm(debate));
        AlarmConflictDialog conflict = (AlarmConflictDialog) ((FragmentActivity) mHost.current())
                .getSupportFragmentManager().findFragmentByTag("AlarmConflictDialog");
        assertNotNull(conflict);
        ArrayList<AlarmItem> conflicting = conflict.getArguments().getParcelableArrayList("param_conflict_list");
        assertEquals(1, conflicting.size());
        assertEquals(headlines.getName(), conflicting.get(0).getAlarm().getEventName());

        // "delete all", then "confirm changes": the first recording goes, the new one is set
        View action = conflict.getView().findViewById(R.id.alarm_conflict_button_action);
        action.performClick();
        assertEquals(mHost.app.getString(R.string.conflict_confirm_changes), ((TextView) action).getText().toString());
        action.performClick();
        mHost.run(300);
        assertNull(AlarmManager.getInstance().getAlarm(headlines));
        assertTrue(AlarmManager.getInstance().getAlarm(debate).getAlarm().isRec());

        // GREEN again on the reminded programme removes the reminder
        mHost.moveFocusTo("City News", "DPAD_UP");
        mHost.press("PROG_GREEN");
        assertNull(AlarmManager.getInstance().getAlarm(news));
        assertEquals(1, AlarmManager.getInstance().getAlarmList().size());
    }

    @Test
    public void scheduleListsAndDeletes() throws Exception {
        mHost.moveFocusTo("City News", "DPAD_DOWN");
        Epg news = focused("City News");
        mHost.press("PROG_GREEN");
        mHost.moveFocusTo("Global 24", "DPAD_DOWN");
        Epg headlines = focused("Global 24");
        mHost.press("MEDIA_RECORD");
        assertEquals(2, AlarmManager.getInstance().getAlarmList().size());

        // MENU, then Schedule
        mHost.press("BACK");
        mHost.press("MENU");
        mHost.moveFocusTo("Schedule", "DPAD_DOWN");
        mHost.press("DPAD_CENTER");
        assertTrue(mHost.current() instanceof ScheduleActivity);
        VerticalGridView grid = mHost.current().findViewById(R.id.schedule_grid);
        List<ScheduleItemView> rows = new ArrayList<>();
        mHost.runUntil(() -> {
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

        // a long OK starts the delete mode with that row checked; the delete icon removes it
        mHost.moveFocusTo(news.getName(), "DPAD_DOWN");
        mHost.hold("DPAD_CENTER");
        View deleteLayout = mHost.current().findViewById(R.id.schedule_delete_layout);
        assertEquals(View.VISIBLE, deleteLayout.getVisibility());
        mHost.current().findViewById(R.id.schedule_delete_icon_bg).performClick();
        mHost.run(300);
        assertEquals(View.GONE, deleteLayout.getVisibility());
        assertNull(AlarmManager.getInstance().getAlarm(news));
        assertNotNull(AlarmManager.getInstance().getAlarm(headlines));

        // BACK returns to the live screen
        mHost.press("BACK");
        assertTrue(mHost.current() instanceof tv.solvinia.mytvonline.live.LiveActivity);
    }
}
