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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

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


    private static DialogFragment exit(ContentsPlaybackActivity player) {
        return (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("TwoButtonDialog");
    }

    @Test
    public void moviePlaysAndResumes() {
        VodListActivity list = Robolectric.buildActivity(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false)).setup().get();
        Intent toDetails = VodStandIns.open(list, list.findViewById(R.id.content_container), "Desert Run");
        VodDetailsActivity details = Robolectric.buildActivity(VodDetailsActivity.class, toDetails).setup().get();
        Intent toPlayer = VodStandIns.open(details, details.getWindow().getDecorView(), "Watch");
        assertEquals(ContentsPlaybackActivity.class.getName(), toPlayer.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + VodStandIns.baseUrl.replaceAll(".*:", "") + "/movie/demo/demo123/1002.mkv",
                toPlayer.getStringExtra("param_play_url"));

        ContentsPlaybackActivity player = Robolectric.buildActivity(ContentsPlaybackActivity.class, toPlayer).setup().get();
        View root = player.getWindow().getDecorView();
        ImageView playPause = player.findViewById(R.id.play_pause_icon);
        VodStandIns.idleUntil(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause, "playing");
        assertTrue(VodStandIns.texts(root).contains("Desert Run"));
        // the stand-in player reads the local server's stream and its position moves
        VodStandIns.idleUntil(() -> !"00:00:00".equals(((TextView) player.findViewById(R.id.current_time)).getText().toString()), "position moves");

        // stop asks to exit; OK records the history and closes the player
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
        VodStandIns.idleUntil(() -> exit(player) != null, "exit dialog");
        VodStandIns.clickableWithText(exit(player).getDialog().getWindow().getDecorView(), "OK").performClick();
        VodStandIns.idleUntil(player::isFinishing, "player closed");
        VodHistoryItemData history = VodManager.get().getHistoryVodFullItem("1002", false);
        assertEquals("Desert Run", history.getName());
        assertTrue(history.getPlayPosition() > 0);
        // the short stand-in stream leaves less than a minute after the saved position
        assertTrue(history.getPlayDuration() - history.getPlayPosition() < 60_000);
        assertEquals(924, shadowOf(player).getResultCode());

        // less than a minute left: the next start plays from the beginning without asking
        ContentsPlaybackActivity again = Robolectric.buildActivity(ContentsPlaybackActivity.class,
                VodStandIns.open(details, details.getWindow().getDecorView(), "Watch")).setup().get();
        VodStandIns.idleUntil(() -> shadowOf(((ImageView) again.findViewById(R.id.play_pause_icon)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_pause, "playing again");
        assertTrue(exit(again) == null);
        again.finish();

        // a position well inside a longer viewing is offered on the next start
        history.setPlayPosition(1_800_000);
        history.setPlayDuration(6_600_000);
        assertTrue(VodManager.get().insertHistoryVodListData(1, false, history));
        ContentsPlaybackActivity resumed = Robolectric.buildActivity(ContentsPlaybackActivity.class,
                VodStandIns.open(details, details.getWindow().getDecorView(), "Watch")).setup().get();
        VodStandIns.idleUntil(() -> exit(resumed) != null, "resume dialog");
        View dialog = exit(resumed).getDialog().getWindow().getDecorView();
        assertTrue(VodStandIns.texts(dialog).toString(), VodStandIns.texts(dialog).containsAll(List.of(
                "Resume from where you stopped?\n00:30:00", "Resume", "Start over")));
    }
}
