/*
 * Checks the portal guides end to end. Most tests start the whole app through AppHost, wait until
 * EpgService reports the full guide complete, and then read it back through EpgManager or the live
 * info bar. Catch-up tests register an EpgManager listener, send one request and wait until the
 * callback stores its result, then remove the listener. One test parses a single catch-up page
 * file directly, and the short-guide test uses EpgHost without the UI to drive EpgProviders and
 * EpgParser itself. Expected titles come from cityNewsShowAt and a four-show cycle, both computed
 * from start times.
 */
package tv.solvinia.mytvonline.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.solvinia.mytvonline.epg.EpgHost.channel;
import static tv.solvinia.mytvonline.epg.XmltvGuideTest.cityNewsShowAt;

import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.epg.db.EpgProviders;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.parser.EpgParseListener;
import tv.solvinia.mytvonline.epg.parser.EpgParseRequestData;
import tv.solvinia.mytvonline.epg.parser.EpgParseType;
import tv.solvinia.mytvonline.epg.parser.EpgParser;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * The guides of the portals: Stalker's full guide and catch-up pages (JSON), Xtream's XMLTV with now and next in
 * the info bar, its short guide and catch-up (JSON).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PortalEpgTest {
    /**
     * Each test sets at most one of these, and tearDown releases whichever was set.
     */
    private AppHost mApp;
    private EpgHost mHost;

    @After
    public void tearDown() {
        if (mApp != null) {
            mApp.release();
        }
        if (mHost != null) {
            mHost.release();
        }
    }

    @Test
    public void stalkerFullGuideAndCatchupPage() throws Exception {
        mApp = AppHost.stalker();
        mApp.start();
        assertTrue(ConnectionsManager.getInstance().isStalker());
        // The guide queries below would find nothing before the full guide is stored.
        mApp.runUntil(() -> EpgService.getEpgAllState().getState() == EpgService.EPG_ALL_COMPLETE);

        long now = System.currentTimeMillis();
        ServiceInfo cityNews = channel("City News");
        // Asks for two programmes starting with the one on at now.
        ArrayList<Epg> guide = EpgManager.getInstance().getChannelEpg(cityNews, now, 2);
        assertEquals(2, guide.size());
        assertEquals(cityNewsShowAt(now), guide.get(0).getName());
        // The current slot starts at the last half-hour boundary: at now = 6,000,000 ms the
        // remainder is 600,000, so the start is 5,400,000 and the show is index 3 of the cycle,
        // World Report.
        assertEquals(now - now % 1800000L, guide.get(0).getStartTimeMs());
        assertEquals(cityNewsShowAt(now + 1800000L), guide.get(1).getName());

        // the day's programmes, page by page
        AtomicReference<ArrayList<Epg>> page = new AtomicReference<>();
        EpgManager.OnEpgUpdateListener listener = new EpgManager.OnEpgUpdateListener() {
            @Override
            public void onCatchupEpgPageUpdated(int dbId, int session, ArrayList<Epg> data) {
                page.set(data);
            }
        };
        EpgManager.getInstance().addOnEpgUpdateListener(listener);
        // Argument 0 gives the date string used here as today.
        String today = EpgManager.parseTimeToCatchupRequestDate(0, now);
        // A non-null return only says the request was sent; the page itself arrives through
        // onCatchupEpgPageUpdated.
        assertNotNull(EpgManager.getInstance().requestCatchupEpgPage(mApp.serverId, cityNews.getSvcId(), today));
        mApp.runUntil(() -> page.get() != null);
        // Removed so the listener does not get updates after this check.
        EpgManager.getInstance().removeOnEpgUpdateListener(listener);

        ArrayList<Epg> day = page.get();
        assertFalse(day.isEmpty());
        boolean sawPast = false;
        for (Epg epg : day) {
            assertEquals(cityNewsShowAt(epg.getStartTimeMs()), epg.getName());
            // City News keeps three days of archive: the programmes that have ended are catch-up
            assertEquals(epg.getEndTimeMs() <= now, epg.isCatchup());
            sawPast |= epg.isCatchup();
        }
        // Some programme must already be catch-up, except in the first half hour of the UTC day.
        // At 00:10 the 00:00 to 00:30 slot is still running, so nothing today has ended yet.
        assertTrue(sawPast || now % 86400000L < 1800000L);
    }

    @Test
    public void stalkerCatchupPageWithoutDataEndsThePaging() throws Exception {
        // the portal counts 25 programmes, but its third page comes back empty
        File page = new File(RuntimeEnvironment.getApplication().getCacheDir(), "epg-simple-1-3-2024-05-01.json");
        // 25 items at 10 per page make three pages (10, 10, 5), so this empty third page is still
        // within the count.
        Files.writeString(page.toPath(), "{\"js\":{\"total_items\":25,\"max_page_items\":10,\"cur_page\":3,"
                + "\"selected_item\":0,\"data\":[]}}");
        // The main looper and an empty callback are enough to call onCatchupPageUpdated directly.
        CatchupEpgRequester requester = new CatchupEpgRequester(Looper.getMainLooper(), () -> {});
        // An empty data array must give an empty list.
        assertEquals(0, requester.onCatchupPageUpdated(page.getPath(), 1, 5).size());
    }

    @Test
    public void xtreamGuideShowsNowAndNextInTheInfoBar() throws Exception {
        mApp = AppHost.xtream();
        mApp.start();
        // an Xtream server's full guide is its XMLTV (xmltv.php with the account)
        mApp.runUntil(() -> EpgService.getEpgAllState().getState() == EpgService.EPG_ALL_COMPLETE);

        // INFO shows the info bar of the channel playing
        mApp.press("INFO");
        View screen = mApp.current().getWindow().getDecorView();
        TextView current = screen.findViewById(R.id.live_info_epg_current_name);
        TextView next = screen.findViewById(R.id.live_info_epg_next_name);
        long now = System.currentTimeMillis();
        // The texts fill in after the key press, so the test waits for the current name before
        // comparing.
        mApp.runUntil(() -> current.getText().length() > 0);
        assertEquals("City News", ((TextView) screen.findViewById(R.id.live_info_channel_name)).getText().toString());
        assertEquals(cityNewsShowAt(now), current.getText().toString());
        assertEquals(cityNewsShowAt(now + 1800000L), next.getText().toString());
        long start = now - now % 1800000L;
        // Matches the device's clock setting: a 13:30 slot shows as 13:30 - 14:00 or as 1:30 PM -
        // 2:00 PM.
        SimpleDateFormat time = new SimpleDateFormat(DateFormat.is24HourFormat(mApp.app) ? "H:mm" : "h:mm aa", Locale.US);
        assertEquals(time.format(start) + " - " + time.format(start + 1800000L),
                ((TextView) screen.findViewById(R.id.live_info_epg_current_time)).getText().toString());
    }

    @Test
    public void xtreamCatchupGuide() throws Exception {
        mApp = AppHost.xtream();
        mApp.start();
        assertTrue(ConnectionsManager.getInstance().isXtreamCode());

        AtomicReference<CatchupRequestData> result = new AtomicReference<>();
        EpgManager.OnEpgUpdateListener listener = new EpgManager.OnEpgUpdateListener() {
            @Override
            public void onCatchupEpgUpdated(long channelId, int session, boolean isUpdatedLastPage, boolean isXtreamCode,
                                            CatchupRequestData catchupRequestData) {
                // Stores only the callback for the final page of this kind of server, so the wait
                // below ends once the whole list is in.
                if (isUpdatedLastPage && isXtreamCode) {
                    result.set(catchupRequestData);
                }
            }
        };
        EpgManager.getInstance().addOnEpgUpdateListener(listener);
        ServiceInfo sportOne = channel("Sport One");
        long now = System.currentTimeMillis();
        // Argument 1 gives the date for the request, and a non-null return only says it was sent.
        assertNotNull(EpgManager.getInstance().requestCatchupEpgSkipSchedule(mApp.serverId, sportOne.getSvcId(),
                EpgManager.parseTimeToCatchupRequestDate(1, now)));
        mApp.runUntil(() -> result.get() != null);
        EpgManager.getInstance().removeOnEpgUpdateListener(listener);

        // Sport One: 90-minute slots, four shows, a week of archive; titles come Base64 encoded
        String[] shows = {"Football Tonight", "Match Replay", "Tennis Highlights", "Goals Show"};
        ArrayList<Epg> list = result.get().getSingleEpgList();
        // Sixteen 90-minute slots a day over a week give 112 programmes, above the bound of 100.
        assertTrue(list.size() > 100);
        for (Epg epg : list) {
            // The show follows the slot index: a start of 10,800,000 ms is slot 2, so the title is
            // Tennis Highlights.
            assertEquals(shows[(int) ((epg.getStartTimeMs() / 5400000L) % 4)], epg.getName());
            assertEquals(5400000L, epg.getEndTimeMs() - epg.getStartTimeMs());
            assertEquals(epg.getName() + " on Sport One.", epg.getDescription());
            assertEquals(sportOne.getSvcId(), epg.getChannelId());
        }
    }

    @Test
    public void xtreamShortGuideIsParsedIntoTheDatabase() throws Exception {
        mHost = new EpgHost(RuntimeEnvironment.getApplication());
        // The empty path makes the server URL the bare base, and false leaves the EPG service
        // stopped so that only this test's parser writes the database.
        MolServerInfo server = mHost.connectPortal("", false);
        ServiceInfo cityNews = channel("City News");

        // the provider and the parser as EpgService sets them up, fed by the short-guide answer of the service
        EpgProviders provider = new EpgProviders();
        provider.init(mHost.app, ConnectionsManager.getInstance().getServerType(), server.getId());
        AtomicReference<int[]> done = new AtomicReference<>();
        EpgParser parser = new EpgParser(mHost.app);
        // Only onParserComplete matters here; it records the result code and the stored count for
        // the wait below.
        parser.start(new EpgParseListener() {
            @Override
            public void onDownloadStart(EpgParseRequestData requestData, String url, long fileLength) {
            }

            @Override
            public void onDownloadSuccess(EpgParseRequestData requestData, String url, String filePath) {
            }

            @Override
            public void onParserStart(EpgParseRequestData requestData) {
            }

            @Override
            public void onParserComplete(EpgParseRequestData requestData, int result, int count) {
                done.set(new int[]{result, count});
            }

            @Override
            public void onParserUpdate(EpgParseRequestData requestData) {
            }
        }, provider);
        try {
            // A return of 0 means the request went out; the file arrives later as notify 4622.
            assertEquals(0, MOLTvManager.getInstance().getOttEpgShort(server.getId(), 20000001, cityNews.getSvcId(), false));
            Bundle reply = mHost.awaitNotify(4622);
            // The reply's path is the downloaded file and the channel id joined by a spaced slash.
            String[] pathAndId = reply.getString("path").split(" / ");
            assertEquals(String.valueOf(cityNews.getSvcId()), pathAndId[1]);
            parser.requestParse(new EpgParseRequestData(server.getId(), 20000001, cityNews.getSvcId(),
                    EpgParseType.XTC_JSON_SHORT, pathAndId[0], null));
            EpgHost.await("the parse", () -> done.get() != null);
            // The parse must end with result 0.
            assertEquals(0, done.get()[0]);

            long now = System.currentTimeMillis();
            // Reading from the current slot's start, the ten stored programmes must follow the
            // half-hour cycle from the show on now.
            ArrayList<Epg> stored = provider.getEpg(cityNews, now - now % 1800000L);
            assertEquals(10, stored.size());
            for (int i = 0; i < stored.size(); i++) {
                assertEquals(cityNewsShowAt(now + i * 1800000L), stored.get(i).getName());
            }
        } finally {
            parser.stop();
            provider.release();
        }
    }
}
