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
import java.nio.charset.StandardCharsets;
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
import tv.solvinia.mytvonline.timeshift.exo.StkM3u8TimeshiftExoFragment;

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

    private void startTimeshiftOnCityNews() {
        mHost.start();
        mHost.runUntil(() -> EpgService.getEpgAllState().getState() == EpgService.EPG_ALL_COMPLETE);
        mHost.press("BACK");
        mHost.run(1000);
        mHost.press("DPAD_UP");
        mHost.moveFocusTo("City News", "DPAD_DOWN");
        mHost.press("MEDIA_PLAY_PAUSE");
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
        long now = System.currentTimeMillis();
        startTimeshiftOnCityNews();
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

    /**
     * An archive that redirects to an HLS master playlist: its variants are read and the highest one is played
     * as a playlist of segments, polled for the ones to come.
     */
    @Test
    public void anArchiveRedirectedToAMasterPlaylistPlaysItsVariant() throws Exception {
        mHost = AppHost.stalker();
        String name = "video-" + (System.currentTimeMillis() / 1000) + "-now.m3u8";
        LocalServer.get().addHandler("/stalker_portal/media/archive/", exchange -> {
            exchange.getResponseHeaders().set("Location", mHost.base + "/variants/master.m3u8?token=t1");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        LocalServer.get().addHandler("/variants/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mFiles.add(path);
            byte[] body;
            if (path.endsWith("master.m3u8")) {
                body = ("#EXTM3U\n"
                        + "#EXT-X-STREAM-INF:PROGRAM-ID=1,RESOLUTION=1280x720,FRAME-RATE=25.000,AVERAGE-BANDWIDTH=2000000,BANDWIDTH=2500000\n"
                        + "hd/" + name.replace("now", "3600") + "?token=t1\n"
                        + "#EXT-X-STREAM-INF:PROGRAM-ID=1,RESOLUTION=1920x1080,FRAME-RATE=50.000,AVERAGE-BANDWIDTH=5000000,BANDWIDTH=6000000\n"
                        + "fhd/" + name.replace("now", "3600") + "?token=t1\n").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".m3u8")) {
                body = ("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg-1.ts?token=t1\n#EXTINF:6,\nseg-2.ts?token=t1\n")
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                try (InputStream in = new URL(mHost.base + "/hls/city.news/1.ts").openStream()) {
                    body = in.readAllBytes();
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        startTimeshiftOnCityNews();
        mHost.runUntil(() -> mFiles.contains("/variants/fhd/seg-1.ts"));

        CloudTimeshiftActivity activity = (CloudTimeshiftActivity) mHost.current();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof StkM3u8TimeshiftExoFragment);
        // the highest variant, its "3600" made "now"
        assertTrue(mFiles.toString(), mFiles.contains("/variants/fhd/" + name));
        assertEquals(XmltvGuideTest.cityNewsShowAt(System.currentTimeMillis()),
                ((TextView) activity.findViewById(R.id.epg_vod_title)).getText().toString());
    }
}
