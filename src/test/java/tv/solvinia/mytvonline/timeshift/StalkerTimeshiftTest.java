package tv.solvinia.mytvonline.timeshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.LocalServer;
import tv.solvinia.mytvonline.epg.AppHost;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.epg.XmltvGuideTest;
import tv.solvinia.mytvonline.live.ShadowStorageVolumes;
import tv.solvinia.mytvonline.real.R;

/**
 * Cloud timeshift of a Stalker channel, started with PLAY on the channel list: the timeshift screen plays the
 * archive file of the hour and goes on with the next hour's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = ShadowStorageVolumes.class)
public class StalkerTimeshiftTest {
    private AppHost mHost;
    private final List<String> mFiles = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        mHost.release();
    }

    @Test
    public void playOnTheChannelListPlaysTheArchiveHourByHour() throws Exception {
        mHost = AppHost.stalker();
        // the archive files the player fetches, noted and then served as the portal serves its media
        LocalServer.get().addHandler("/stalker_portal/media/archive/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mFiles.add(path.substring(path.lastIndexOf('/') + 1));
            try (InputStream in = new URL(mHost.base + "/stalker_portal/media/archive.ts?"
                    + exchange.getRequestURI().getRawQuery()).openStream()) {
                byte[] body = in.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        mHost.start();
        mHost.runUntil(() -> EpgService.getEpgAllState().getState() == EpgService.EPG_ALL_COMPLETE);

        mHost.press("BACK");
        mHost.run(1000);
        mHost.press("DPAD_UP");
        mHost.moveFocusTo("City News", "DPAD_DOWN");
        long now = System.currentTimeMillis();
        mHost.press("MEDIA_PLAY_PAUSE");
        mHost.runUntil(() -> mHost.current() instanceof CloudTimeshiftActivity && mFiles.size() >= 2
                && !mFiles.get(mFiles.size() - 1).equals(mFiles.get(0)));

        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMdd-HH", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(hour.format(now) + ".ts", mFiles.get(0));
        assertEquals(hour.format(now + 3600000L) + ".ts", mFiles.get(mFiles.size() - 1));
        assertEquals("1. City News", ((TextView) mHost.current().findViewById(R.id.epg_channel_title)).getText().toString());
        assertEquals(XmltvGuideTest.cityNewsShowAt(now),
                ((TextView) mHost.current().findViewById(R.id.epg_vod_title)).getText().toString());
        assertTrue(mHost.current().findViewById(R.id.seek_bar).isFocused());
    }
}
