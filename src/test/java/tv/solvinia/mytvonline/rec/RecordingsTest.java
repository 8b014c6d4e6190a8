package tv.solvinia.mytvonline.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.epg.EpgHost;
import tv.solvinia.mytvonline.exolib.metadata.M3UWriter;
import tv.solvinia.mytvonline.exoplayer.ContentsPlaybackActivity;
import tv.solvinia.mytvonline.rec.view.RecordingsContentCardView;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** The recordings of the box's storage listed, one played, and one deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class RecordingsTest {
    private EpgHost mHost;
    private File mRecordings;

    @Before
    public void setUp() throws Exception {
        mHost = new EpgHost(RuntimeEnvironment.getApplication());
        mHost.connectPortal("", false);
        StorageInfo usb = MOLTvManager.getInstance().getStorageInfoList().get(0);
        mRecordings = new File(usb.getMountPath() + "/Android/data/tv.solvinia.mytvonline.real/Recordings");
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
        assertTrue(dir.mkdirs());
        ContentValues job = new ContentValues();
        job.put("#EXTGRP", channel);
        M3UWriter writer = new M3UWriter(dir.getPath(), job);
        for (int i = 1; i <= segments; i++) {
            Files.write(new File(dir, name + "_" + i + ".ts").toPath(), new byte[188 * 10]);
            writer.add(name + "_" + i + ".ts", 6000);
        }
        writer.writeUpdate();
    }

    private static void collect(View v, List<RecordingsContentCardView> cards) {
        if (v instanceof RecordingsContentCardView) {
            cards.add((RecordingsContentCardView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cards);
            }
        }
    }

    @Test
    public void recordingsListPlayAndDelete() throws Exception {
        List<Boolean> selected = new ArrayList<>();
        RecordingsManager.getInstance().checkRecordingsEnable(null, new RecordingsManager.ICheckRecordingsCallback() {
            @Override
            public void onStorageSelected() {
                selected.add(true);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int errorCode) {
                selected.add(false);
            }
        });
        assertEquals(List.of(true), selected);

        RecordingsBrowseActivity activity = Robolectric.buildActivity(RecordingsBrowseActivity.class).setup().get();
        List<RecordingsContentCardView> cards = new ArrayList<>();
        EpgHost.await("the recordings", () -> {
            cards.clear();
            collect(activity.getWindow().getDecorView(), cards);
            return cards.size() == 2;
        });
        // newest first: the recording made last leads
        assertEquals("Morning_Bulletin", cards.get(0).getTitleView().getText().toString());
        assertEquals("Football_Tonight", cards.get(1).getTitleView().getText().toString());
        assertEquals("0:12", cards.get(0).getDurationView().getText().toString());

        // OK on a recording plays its playlist in the contents player
        cards.get(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentsPlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(5, play.getIntExtra("param_play_type", 0));
        assertEquals(new File(mRecordings, "Football_Tonight/Football_Tonight.m3u8").getPath(),
                play.getStringExtra("param_play_url"));

        // a long OK starts the delete mode; the recording is checked and GREEN deletes it after the question
        cards.get(1).requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS));
        EpgHost.idle();
        assertEquals(1, RecordingsManager.getInstance().getViewMode());
        // the row is drawn again for the mode: its cards are new views
        EpgHost.await("the cards with check boxes", () -> {
            cards.clear();
            collect(activity.getWindow().getDecorView(), cards);
            return cards.size() == 2 && cards.get(1).findViewById(tv.solvinia.mytvonline.real.R.id.item_checkbox)
                    .getVisibility() == View.VISIBLE;
        });
        cards.get(1).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN));
        EpgHost.idle();
        TwoButtonDialog question = (TwoButtonDialog) findDialog(activity);
        assertNotNull(question);
        question.getView().findViewById(tv.solvinia.mytvonline.real.R.id.first_btn).performClick();
        EpgHost.await("the deletion", () -> !new File(mRecordings, "Football_Tonight").exists());
        assertTrue(new File(mRecordings, "Morning_Bulletin/Morning_Bulletin.m3u8").exists());
    }

    private static Fragment findDialog(RecordingsBrowseActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TwoButtonDialog) {
                return f;
            }
        }
        return null;
    }
}
