/*
 * Robolectric tests of movie playback, going from the list through the details screen to the
 * player. moviePlaysAndResumes checks the play URL, waits for the pause icon and a moving clock,
 * and stops through the exit dialog. It then reads the stored history entry and uses it for two
 * restarts: a mid-movie position that asks to resume, and a position under a minute from the end
 * that plays without asking. sleepStepPastTwoHoursTurnsTheTimerOff presses the sleep key with a
 * long timer set and checks that the timer is off.
 */
package tv.solvinia.mytvonline.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.exoplayer.ContentsPlaybackActivity;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;

/** Playing a movie of an Xtream server, and resuming it later. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VodPlaybackTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VodStandIns.connectXtream(app);
    }


    /**
     * The exit and resume prompts share the tag TwoButtonDialog, so one lookup serves both; null
     * means neither is showing.
     */
    private static DialogFragment exit(ContentsPlaybackActivity player) {
        return (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("TwoButtonDialog");
    }

    @After
    public void tearDown() {
        VodStandIns.release();
    }

    @Test
    public void moviePlaysAndResumes() {
        VodListActivity list = VodStandIns.start(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false));
        Intent toDetails = VodStandIns.open(list, list.findViewById(R.id.content_container), "Desert Run");
        VodDetailsActivity details = VodStandIns.start(VodDetailsActivity.class, toDetails);
        Intent toPlayer = VodStandIns.open(details, details.getWindow().getDecorView(), "Watch");
        assertEquals(ContentsPlaybackActivity.class.getName(), toPlayer.getComponent().getClassName());
        // The port is taken from baseUrl by dropping everything up to its last colon. The path
        // then joins the account segments, the id 1002 and the mkv extension.
        assertEquals("http://127.0.0.1:" + VodStandIns.baseUrl.replaceAll(".*:", "") + "/movie/demo/demo123/1002.mkv",
                toPlayer.getStringExtra("param_play_url"));

        ContentsPlaybackActivity player = VodStandIns.start(ContentsPlaybackActivity.class, toPlayer);
        View root = player.getWindow().getDecorView();
        ImageView playPause = player.findViewById(R.id.play_pause_icon);
        // shadowOf reports which drawable resource the play/pause icon was created from, and
        // ic_pause marks the playing state.
        VodStandIns.idleUntil(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause,
                "playing");
        assertTrue(VodStandIns.texts(root).contains("Desert Run"));
        // the stand-in player reads the local server's stream and its position moves
        VodStandIns.idleUntil(() -> !"00:00:00".equals(
                ((TextView) player.findViewById(R.id.current_time)).getText().toString()), "position moves");

        // stop asks to exit; OK records the history and closes the player
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // Both the down and the up event of the stop key are sent before the test waits for the
        // exit dialog.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
        VodStandIns.idleUntil(() -> exit(player) != null, "exit dialog");
        VodStandIns.clickableWithText(exit(player).getDialog().getWindow().getDecorView(), "OK").performClick();
        VodStandIns.idleUntil(player::isFinishing, "player closed");
        // The entry is read back by id 1002, and its position must be above zero because the clock
        // had moved before stopping.
        VodHistoryItemData history = VodManager.get().getHistoryVodFullItem("1002", false);
        assertEquals("Desert Run", history.getName());
        assertTrue(history.getPlayPosition() > 0);
        // the duration is the movie's own, 110 minutes
        assertEquals(6_600_000, history.getPlayDuration(), 1000);
        assertEquals(924, shadowOf(player).getResultCode());

        // stopped midway: the next start offers to resume from the saved position
        ContentsPlaybackActivity resumed = VodStandIns.start(ContentsPlaybackActivity.class,
                VodStandIns.open(details, details.getWindow().getDecorView(), "Watch"));
        // The expected time divides the saved position by 1000 into two-digit seconds; for
        // example, 7400 ms gives 00:00:07. Minutes and hours are fixed at zero.
        VodStandIns.idleUntil(() -> exit(resumed) != null, "resume dialog");
        View dialog = exit(resumed).getDialog().getWindow().getDecorView();
        String position = String.format(Locale.US, "00:00:%02d", history.getPlayPosition() / 1000);
        assertTrue(VodStandIns.texts(dialog).toString(), VodStandIns.texts(dialog).containsAll(List.of(
                "Resume from where you stopped?\n" + position, "Resume", "Start over")));
        // This player is closed without answering, so the next start is independent of it.
        resumed.finish();

        // less than a minute left: the next start plays from the beginning without asking
        history.setPlayPosition(history.getPlayDuration() - 30_000);
        // With a duration of 6_600_000 ms the position becomes 6_570_000, 30 s before the end; it
        // is written back so that the next start reads it.
        assertTrue(VodManager.get().insertHistoryVodListData(1, false, history));
        ContentsPlaybackActivity again = VodStandIns.start(ContentsPlaybackActivity.class,
                VodStandIns.open(details, details.getWindow().getDecorView(), "Watch"));
        VodStandIns.idleUntil(() -> shadowOf(((ImageView) again.findViewById(R.id.play_pause_icon)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_pause, "playing again");
        // No dialog appears in this case: playback starts directly, as the pause icon above shows.
        assertTrue(exit(again) == null);
    }

    @Test
    public void sleepStepPastTwoHoursTurnsTheTimerOff() {
        VodListActivity list = VodStandIns.start(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false));
        VodDetailsActivity details = VodStandIns.start(VodDetailsActivity.class,
                VodStandIns.open(list, list.findViewById(R.id.content_container), "Desert Run"));
        ContentsPlaybackActivity player = VodStandIns.start(ContentsPlaybackActivity.class,
                VodStandIns.open(details, details.getWindow().getDecorView(), "Watch"));
        // 125 minutes left and a sleep press within 5 s: the step wraps from 130 to off
        AlarmManager.getInstance().setSleepTime(125 * 60_000L);
        // The key is sent immediately after setSleepTime, so the press falls inside the 5 s
        // window; a result of 0 means the timer is off.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6));
        assertEquals(0, AlarmManager.getInstance().getSleepTime());
    }
}
