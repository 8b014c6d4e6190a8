package tv.solvinia.mytvonline.timeshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.LocalServer;
import tv.solvinia.mytvonline.epg.AppHost;
import tv.solvinia.mytvonline.epg.EpgHost;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.real.R;

/**
 * Catch-up of an Xtream programme picked in the grid: the timeshift screen plays the programme's stream
 * and asks for the next ones by their start and length.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class XtreamCatchupTest {
    private AppHost mHost;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    /** The server keeps the handler first added for a path: the streams go to the running test's. */
    private static volatile HttpHandler sTimeshift;

    @Before
    public void setUp() throws Exception {
        mHost = AppHost.xtreamWithCatchupInGrid();
        // the timeshift streams the player fetches, noted and then served as the server serves them
        if (sTimeshift == null) {
            LocalServer.get().addHandler("/streaming/timeshift.php", exchange -> sTimeshift.handle(exchange));
        }
        sTimeshift = exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            mRequests.add(query);
            try (InputStream in = new URL(mHost.base + "/streaming/catchup.php?" + query).openStream()) {
                byte[] body = in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
        mHost.start();
        mHost.runUntil(() -> EpgService.getEpgAllState().getState() == EpgService.EPG_ALL_COMPLETE);
    }

    @After
    public void tearDown() {
        mHost.release();
    }

    @Test
    public void catchupPlaysTheProgrammeAndTheNext() throws Exception {
        // the grid, Sport One (a week of archive), a day back: OK on a programme that has ended
        mHost.press("GUIDE");
        mHost.moveFocusTo("Sport One", "DPAD_DOWN");
        mHost.press("PROG_RED");
        mHost.runUntil(() -> mHost.focused().contains("Match Replay") || mHost.focused().contains("Football Tonight")
                || mHost.focused().contains("Tennis Highlights") || mHost.focused().contains("Goals Show"));
        mHost.press("DPAD_RIGHT");
        mHost.press("DPAD_CENTER");
        // another channel than the one playing: the timeshift is confirmed first
        mHost.moveFocusTo("OK", "DPAD_LEFT");
        mHost.press("DPAD_CENTER");
        mHost.runUntil(() -> mHost.current() instanceof CloudTimeshiftActivity && mRequests.size() >= 2
                && !mRequests.get(mRequests.size() - 1).equals(mRequests.get(0)));

        Epg programme = (Epg) mHost.current().getIntent().getSerializableExtra("start_epg");
        assertTrue(programme.isCatchup());
        assertTrue(programme.getEndTimeMs() < System.currentTimeMillis());
        SimpleDateFormat start = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        String account = "username=demo&password=demo123&stream=" + EpgHost.channel("Sport One").getSvcId();
        // the programme's own stream, then the next programme's, by start and length in minutes
        assertEquals(account + "&start=" + start.format(programme.getStartTimeMs()) + "&duration=90", mRequests.get(0));
        assertEquals(account + "&start=" + start.format(programme.getEndTimeMs()) + "&duration=90",
                mRequests.get(mRequests.size() - 1));
        TextView title = mHost.current().findViewById(R.id.epg_vod_title);
        assertEquals(programme.getName(), title.getText().toString());
    }

    /** A rewind asks for its stream a second later; the screen left before that ends without a crash. */
    @Test
    public void leavingRightAfterARewindEndsTheScreen() throws Exception {
        mHost.press("GUIDE");
        mHost.moveFocusTo("Sport One", "DPAD_DOWN");
        mHost.press("PROG_RED");
        mHost.runUntil(() -> mHost.focused().contains("Match Replay") || mHost.focused().contains("Football Tonight")
                || mHost.focused().contains("Tennis Highlights") || mHost.focused().contains("Goals Show"));
        mHost.press("DPAD_RIGHT");
        mHost.press("DPAD_CENTER");
        mHost.moveFocusTo("OK", "DPAD_LEFT");
        mHost.press("DPAD_CENTER");
        mHost.runUntil(() -> mHost.current() instanceof CloudTimeshiftActivity && !mRequests.isEmpty()
                && !((CloudTimeshiftActivity) mHost.current()).isShowLoading());
        CloudTimeshiftActivity timeshift = (CloudTimeshiftActivity) mHost.current();

        mHost.press("MEDIA_REWIND");
        // the screen stops, as the Home key stops it
        timeshift.finish();
        mHost.run(2000);

        assertTrue(timeshift.isDestroyed());
    }
}
