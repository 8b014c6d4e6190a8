package tv.solvinia.mytvonline.timeshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;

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
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.AppHost;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.epg.XmltvGuideTest;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.exo.StkM3u8TimeshiftExoFragment;

/**
 * Cloud timeshift of a Stalker channel, started with PLAY on the channel list: the timeshift screen plays the
 * archive file of the hour and goes on with the next hour's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StalkerTimeshiftTest {
    private AppHost mHost;
    private final List<String> mFiles = new CopyOnWriteArrayList<>();

    /** The server keeps the handler first added for a path: the archive's goes to the running test's. */
    private static volatile HttpHandler sArchive;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.release();
        }
    }

    private static void serveArchive(HttpHandler handler) {
        if (sArchive == null) {
            LocalServer.get().addHandler("/stalker_portal/media/archive/", exchange -> sArchive.handle(exchange));
        }
        sArchive = handler;
    }

    /** Returns the time PLAY was pressed. */
    private long startTimeshiftOnCityNews() {
        mHost.start();
        mHost.runUntil(() -> EpgService.getEpgAllState().getState() == EpgService.EPG_ALL_COMPLETE);
        mHost.press("BACK");
        mHost.run(1000);
        mHost.press("DPAD_UP");
        mHost.moveFocusTo("City News", "DPAD_DOWN");
        long now = System.currentTimeMillis();
        mHost.press("MEDIA_PLAY_PAUSE");
        return now;
    }

    @Test
    public void playOnTheChannelListPlaysTheArchiveHourByHour() throws Exception {
        mHost = AppHost.stalker();
        // the archive files the player fetches, noted and then served as the portal serves its media
        serveArchive(exchange -> {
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
        // the user's jump interval: ten minutes
        PrefManager.getInstance().putInt("pref_server_timeshift_interval", 600000);
        long now = startTimeshiftOnCityNews();
        // the archive of the hour plays from a minute before the programme (from the hour's start at the
        // earliest), titled with the programme there
        long start = now - now % 1800000L;
        String shown = XmltvGuideTest.cityNewsShowAt(Math.max(start - 60000L, start - start % 3600000L));
        mHost.runUntil(() -> mHost.current() instanceof CloudTimeshiftActivity && !mFiles.isEmpty()
                && !((CloudTimeshiftActivity) mHost.current()).isShowLoading() && shown.equals(
                        ((TextView) mHost.current().findViewById(R.id.epg_vod_title)).getText().toString()));
        assertEquals("1. City News", ((TextView) mHost.current().findViewById(R.id.epg_channel_title)).getText().toString());

        // the hour's archive is still being written: thirty minutes back reach the hour before, whose
        // archive is whole and goes on with the next hour's
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMdd-HH", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        String first = mFiles.get(0);
        String before = hour.format(hour.parse(first).getTime() - 3600000L) + ".ts";
        for (int i = 0; i < 3; i++) {
            mHost.press("DPAD_LEFT");
        }
        mHost.runUntil(() -> mFiles.contains(before) && mFiles.lastIndexOf(first) > mFiles.indexOf(before));

        assertEquals(hour.format(now) + ".ts", first);
        assertTrue(mHost.current().findViewById(R.id.seek_bar).isFocused());
    }

    /**
     * An archive that redirects to an HLS master playlist: its variants are read and the one nearest to the live
     * picture's resolution (320x180 here) is played as a playlist of segments.
     */
    @Test
    public void anArchiveRedirectedToAMasterPlaylistPlaysItsVariant() throws Exception {
        mHost = AppHost.stalker();
        String name = "video-" + (System.currentTimeMillis() / 1000) + "-now.m3u8";
        serveArchive(exchange -> {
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
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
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
        long now = startTimeshiftOnCityNews();
        mHost.runUntil(() -> mFiles.contains("/variants/hd/seg-1.ts"));
        // the guide of the days before loads meanwhile (the screen left while its loader starts fails in onStop)
        mHost.run(5000);

        CloudTimeshiftActivity activity = (CloudTimeshiftActivity) mHost.current();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof StkM3u8TimeshiftExoFragment);
        // the variant nearest to the live picture, not the highest, its "3600" made "now", from the programme's start
        String played = "/variants/hd/video-" + (now - now % 1800000L) / 1000 + "-now.m3u8";
        assertTrue(mFiles.toString(), mFiles.contains(played) && !mFiles.toString().contains("/fhd/"));
        assertEquals(XmltvGuideTest.cityNewsShowAt(now),
                ((TextView) activity.findViewById(R.id.epg_vod_title)).getText().toString());
    }

    /** The archive's redirect sets the session cookie its master playlist asks for: the playlist's variant is played. */
    @Test
    public void theRedirectsCookieGoesWithTheMasterPlaylistRequest() throws Exception {
        mHost = AppHost.stalker();
        serveArchive(exchange -> {
            exchange.getResponseHeaders().set("Location", mHost.base + "/session/master.m3u8?token=t1");
            exchange.getResponseHeaders().set("Set-Cookie", "sid=s1");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        LocalServer.get().addHandler("/session/", exchange -> {
            mFiles.add(exchange.getRequestURI().getPath());
            boolean session = "sid=s1".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = (session ? "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,RESOLUTION=1280x720,FRAME-RATE=25.000,"
                    + "AVERAGE-BANDWIDTH=2000000,BANDWIDTH=2500000\nhd/video-" + (System.currentTimeMillis() / 1000) + "-3600.m3u8?token=t1\n" : "no session")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(session ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        startTimeshiftOnCityNews();
        mHost.runUntil(() -> mFiles.stream().anyMatch(path -> path.startsWith("/session/hd/video-")));
    }

    /** The screen asked for a variant stream without its url goes back to the live page. */
    @Test
    public void aVariantStreamWithoutAUrlGoesBackToLive() throws Exception {
        mHost = AppHost.stalker();
        LiveActivity live = mHost.start();
        MolUtils.gotoStkTimeShiftActivity(live, LiveManager.getInstance().getChannelInfo(), null, 1000, 0, null, 3, "");
        mHost.runUntil(() -> mHost.current() instanceof CloudTimeshiftActivity);
        mHost.runUntil(() -> mHost.current() instanceof LiveActivity);
    }

    /** A master playlist whose variants carry no query: when playing fails, the archive is asked again and its variant played. */
    @Test
    public void aVariantWithoutAQueryIsPlayedAgainAfterAFailure() throws Exception {
        mHost = AppHost.stalker();
        serveArchive(exchange -> {
            mFiles.add("archive");
            exchange.getResponseHeaders().set("Location", mHost.base + "/plain/master.m3u8");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        LocalServer.get().addHandler("/plain/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mFiles.add(path);
            byte[] body = (path.endsWith("master.m3u8") ? "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,RESOLUTION=1280x720,"
                    + "FRAME-RATE=25.000,AVERAGE-BANDWIDTH=2000000,BANDWIDTH=2500000\nhd/video-" + (System.currentTimeMillis() / 1000)
                    + "-3600.m3u8\n" : "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg-1.ts?token=t1\n").getBytes(StandardCharsets.UTF_8);
            // the segments are missing: playing fails
            exchange.sendResponseHeaders(path.endsWith(".ts") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        startTimeshiftOnCityNews();
        // the archive asked for again, its variant is played anew
        mHost.runUntil(() -> mFiles.indexOf("archive") < mFiles.lastIndexOf("archive")
                && mFiles.stream().skip(mFiles.lastIndexOf("archive")).anyMatch(path -> path.startsWith("/plain/hd/video-")));
    }

    /** A master playlist's stream tags with BANDWIDTH first, RESOLUTION last or FRAME-RATE left out: each variant is read. */
    @Test
    public void aMasterPlaylistsStreamTagsAreReadInAnyOrder() {
        CloudTimeshiftStkVariant variant = new CloudTimeshiftStkVariant("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=6000000,RESOLUTION=1920x1080\nfhd.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,AVERAGE-BANDWIDTH=2000000,RESOLUTION=1280x720\nhd.m3u8\n");
        assertEquals("fhd.m3u8", variant.getHighResolutionTrack());
        assertEquals("2500000", variant.getVariant("1280x720").getBandWidth());
    }
}
