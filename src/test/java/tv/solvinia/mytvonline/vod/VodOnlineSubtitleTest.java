package tv.solvinia.mytvonline.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.exoplayer.ContentsPlaybackActivity;
import tv.solvinia.mytvonline.real.R;

/** Searching and downloading a subtitle from the online subtitle service while a movie plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VodOnlineSubtitleTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VodStandIns.connectXtream(app);
    }


    /** The window of the dialog fragment shown last, or null. */
    private static View topDialog(ContentsPlaybackActivity player) {
        View top = null;
        for (Fragment f : player.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                top = ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return top;
    }

    private static View rowContaining(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text) && root.isShown()) {
            View v = root;
            while (v != null && !v.isClickable() && !v.isFocusable()) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowContaining(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void choose(ContentsPlaybackActivity player, String text) {
        VodStandIns.idleUntil(() -> topDialog(player) != null && rowContaining(topDialog(player), text) != null,
                text + " offered");
        View row = rowContaining(topDialog(player), text);
        row.performClick();
        VodStandIns.idleUntil(() -> true, "");
    }

    @Test
    public void onlineSubtitleSearchReturnsTheServersResults() throws Exception {
        // the account the subtitle settings keep after signing in
        PrefManager.getInstance().putString("pref_online_subtitle_user_name", "viewer");
        PrefManager.getInstance().putString("pref_online_subtitle_password", "secret1");

        VodListActivity list = Robolectric.buildActivity(VodListActivity.class,
                new Intent(app, VodListActivity.class).putExtra("param_is_tvseries", false)).setup().get();
        Intent toDetails = VodStandIns.open(list, list.findViewById(R.id.content_container), "Harbour Chase");
        VodDetailsActivity details = Robolectric.buildActivity(VodDetailsActivity.class, toDetails).setup().get();
        ContentsPlaybackActivity player = Robolectric.buildActivity(ContentsPlaybackActivity.class,
                VodStandIns.open(details, details.getWindow().getDecorView(), "Watch")).setup().get();
        VodStandIns.idleUntil(() -> !"00:00:00".equals(((TextView) player.findViewById(R.id.current_time))
                .getText().toString()), "playing");

        player.findViewById(R.id.subtitles_container).performClick();
        choose(player, "Online subtitle");
        choose(player, "English");
        // the search dialog is filled with the title
        VodStandIns.idleUntil(() -> topDialog(player) != null
                && VodStandIns.clickableWithText(topDialog(player), "Search") != null, "search dialog");
        assertTrue(VodStandIns.texts(topDialog(player)).contains("Harbour Chase"));
        VodStandIns.clickableWithText(topDialog(player), "Search").performClick();
        VodStandIns.idleUntil(() -> topDialog(player) != null && rowContaining(topDialog(player), ".srt") != null, "results");
        // only the English subtitle of this title, with its rating
        assertEquals(List.of("Online subtitle > English > Results", "7.4/10", "Harbour.Chase.eng.srt [eng]"),
                VodStandIns.texts(topDialog(player)));

        // choosing it downloads it beside the movie's other subtitles and adds it to the playback
        File downloaded = new File(BaseDataPath.get().getVodOnlineSubtitleDbDir()
                + ConnectionsManager.getInstance().getDbId() + "/Subtitles/Movie/1001/Harbour Chase.srt");
        choose(player, "Harbour.Chase.eng.srt");
        File language = new File(downloaded.getParent(), "language");
        VodStandIns.idleUntil(language::exists, "downloaded");
        assertEquals("Harbour Chase [eng] Complete", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(downloaded.toPath()), "UTF-8").contains("Nobody leaves the dock."));
        assertEquals("eng", new String(Files.readAllBytes(language.toPath()), "UTF-8").trim());
    
        VodStandIns.idleUntil(() -> topDialog(player) == null, "dialogs closed");
        player.findViewById(R.id.subtitles_container).performClick();
        VodStandIns.idleUntil(() -> topDialog(player) != null, "subtitle tracks");
        assertEquals(List.of("Player option", "Off", "1. Harbour Chase[eng]", "Online subtitle"),
                VodStandIns.texts(topDialog(player)));
    }
}
