package tv.solvinia.mytvonline.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.solvinia.mytvonline.epg.EpgHost.channel;

import android.os.Looper;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.alarm.page.AlarmConflictDialog;
import tv.solvinia.mytvonline.alarm.view.ScheduleItemView;
import tv.solvinia.mytvonline.epg.AppHost;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.epg.EpgTimeManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.page.EpgGridFragment;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * Reminders and recordings set in the EPG grid with GREEN and RECORD, the conflict of two recordings, what they
 * do when they fire, and the schedule screen of the main menu that lists and deletes them.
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
    public void recordingAndReminderActWhenTheyFire() throws Exception {
        // back to now: the record of Toon Town's next programme, a reminder of the one after
        mHost.press("PROG_YELLOW");
        mHost.moveFocusTo("Toon Town", "DPAD_DOWN");
        while (focused("Toon Town").getStartTimeMs() < System.currentTimeMillis() + 4 * 60000) {
            mHost.press("DPAD_RIGHT");
        }
        Epg recorded = focused("Toon Town");
        mHost.press("MEDIA_RECORD");
        mHost.press("DPAD_RIGHT");
        Epg reminded = focused("Toon Town");
        mHost.press("PROG_GREEN");
        assertNotNull(AlarmManager.getInstance().getAlarm(recorded));
        assertNotNull(AlarmManager.getInstance().getAlarm(reminded));
        mHost.press("BACK");
        assertEquals(channel("City News"), LiveManager.getInstance().getChannelInfo());

        // the record alarm fires: the programme is recorded in the background on the box's disk
        File recordings = new File(MOLTvManager.getInstance().getStorageInfoList().get(0).getMountPath()
                + "/Android/data/tv.solvinia.mytvonline.real/Recordings");
        untilFired(() -> new File(recordings, recorded.getName()).isDirectory());
        assertTrue(((MyTvOnlineApp) mHost.app).getLivePlayer().getPvrController().isRecording());

        // the reminder fires: the live screen turns to its channel
        untilFired(() -> channel("Toon Town").equals(LiveManager.getInstance().getChannelInfo()));
    }

    /** Runs the main looper's clock on a minute at a time (the box fires its alarms by it) until the app has acted. */
    private void untilFired(BooleanSupplier done) {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            mHost.run(500);
        }
        assertTrue(done.getAsBoolean());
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
