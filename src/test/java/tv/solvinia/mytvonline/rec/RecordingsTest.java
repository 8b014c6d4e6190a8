/*
 * Starts AppHost.xtream() and writes two recordings into the first storage's Recordings folder. It
 * then walks the recordings screen with key presses. The test opens the list from the main menu
 * and checks order and duration. It plays one recording, then deletes it through the delete mode
 * and its confirmation dialog. Each recording is a folder of .ts segment files plus the playlist
 * M3UWriter writes for them.
 */
package tv.solvinia.mytvonline.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.epg.AppHost;
import tv.solvinia.mytvonline.epg.XmltvGuideTest;
import tv.solvinia.mytvonline.exolib.metadata.M3UWriter;
import tv.solvinia.mytvonline.exoplayer.ContentsPlaybackActivity;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.rec.view.RecordingsContentCardView;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** The recordings of the box's storage, opened from the main menu: listed, one played, and one deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class RecordingsTest {
    private AppHost mHost;
    private File mRecordings;

    @Before
    public void setUp() throws Exception {
        mHost = AppHost.xtream();
        mHost.start();
        StorageInfo usb = MOLTvManager.getInstance().getStorageInfoList().get(0);
        // The folder under the first reported storage's mount path is where the screen finds
        // recordings, as the listing below shows.
        mRecordings = new File(usb.getMountPath() + "/Android/data/tv.solvinia.mytvonline.real/Recordings");
        // Football_Tonight is written first, so Morning_Bulletin is the newer one and is listed
        // first.
        record("Football_Tonight", "Sport One", 3);
        record("Morning_Bulletin", "City News", 2);
    }

    @After
    public void tearDown() {
        mHost.release();
    }

    /** A recording as the app's recorder leaves it: a folder with the segments and its playlist. */
    private void record(String name, String channel, int segments) throws Exception {
        File dir = new File(mRecordings, name);
        // mkdirs must create the folder; an already existing folder fails here.
        assertTrue(dir.mkdirs());
        ContentValues job = new ContentValues();
        // The group tag puts the channel name into the playlist that M3UWriter writes.
        job.put("#EXTGRP", channel);
        M3UWriter writer = new M3UWriter(dir.getPath(), job);
        for (int i = 1; i <= segments; i++) {
            // Each segment is ten 188-byte MPEG-TS packet sizes of zero bytes.
            Files.write(new File(dir, name + "_" + i + ".ts").toPath(), new byte[188 * 10]);
            // Each segment is added with 6000. Morning_Bulletin's two segments add up to 12000,
            // shown on its card as "0:12".
            writer.add(name + "_" + i + ".ts", 6000);
        }
        // Writes the playlist named after the folder with .m3u8, the file that playback and the
        // final existence check use.
        writer.writeUpdate();
    }

    private List<RecordingsContentCardView> cards() {
        List<RecordingsContentCardView> cards = new ArrayList<>();
        // Gathers every RecordingsContentCardView under the current activity's window.
        XmltvGuideTest.collect(mHost.current().getWindow().getDecorView(), RecordingsContentCardView.class, cards);
        return cards;
    }

    @Test
    public void recordingsListPlayAndDelete() throws Exception {
        // MENU, then Recordings: the one storage is taken and its recordings listed, newest first
        mHost.press("MENU");
        mHost.moveFocusTo("Recordings", "DPAD_DOWN");
        mHost.press("DPAD_CENTER");
        assertTrue(mHost.current() instanceof RecordingsBrowseActivity);
        mHost.runUntil(() -> cards().size() == 2);
        List<RecordingsContentCardView> cards = cards();
        assertEquals("Morning_Bulletin", cards.get(0).getTitleView().getText().toString());
        assertEquals("Football_Tonight", cards.get(1).getTitleView().getText().toString());
        assertEquals("0:12", cards.get(0).getDurationView().getText().toString());

        // OK on a recording plays its playlist in the contents player; BACK and Exit return to the list
        mHost.press("DPAD_RIGHT");
        mHost.moveFocusTo("Football_Tonight", "DPAD_RIGHT");
        mHost.press("DPAD_CENTER");
        assertTrue(mHost.current() instanceof ContentsPlaybackActivity);
        Intent play = mHost.current().getIntent();
        // Play type 5 and the playlist's path are what the contents player receives for this
        // recording.
        assertEquals(5, play.getIntExtra("param_play_type", 0));
        assertEquals(new File(mRecordings, "Football_Tonight/Football_Tonight.m3u8").getPath(),
                play.getStringExtra("param_play_url"));
        mHost.press("BACK");
        mHost.press("DPAD_CENTER");
        mHost.runUntil(() -> mHost.current() instanceof RecordingsBrowseActivity);

        // a long OK starts the delete mode; OK checks the recording and GREEN deletes it after the question
        mHost.moveFocusTo("Football_Tonight", "DPAD_RIGHT");
        // hold long-presses OK, which must put RecordingsManager into view mode 1, the delete
        // mode.
        mHost.hold("DPAD_CENTER");
        assertEquals(1, RecordingsManager.getInstance().getViewMode());
        mHost.moveFocusTo("Football_Tonight", "DPAD_RIGHT");
        mHost.press("DPAD_CENTER");
        mHost.press("PROG_GREEN");
        TwoButtonDialog question = (TwoButtonDialog) ((FragmentActivity) mHost.current()).getSupportFragmentManager()
                .findFragmentByTag("TwoButtonDialog");
        // On failure, the message carries the host's dump of the screen.
        assertNotNull(mHost.dump(), question);
        // The first button confirms. The Football_Tonight folder must then disappear while the
        // other recording's playlist stays.
        question.getView().findViewById(R.id.first_btn).performClick();
        mHost.runUntil(() -> !new File(mRecordings, "Football_Tonight").exists());
        assertTrue(new File(mRecordings, "Morning_Bulletin/Morning_Bulletin.m3u8").exists());
    }
}
