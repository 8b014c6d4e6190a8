package tv.solvinia.mytvonline.timeshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.solvinia.mytvonline.epg.EpgHost.channel;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.LocalServer;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.EpgHost;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.player.PlayerType;

/** Catch-up of an Xtream programme from the guide: the timeshift screen asks for the programme's stream and the ones after it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class XtreamCatchupTest {
    private EpgHost mHost;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mHost = new EpgHost(RuntimeEnvironment.getApplication());
        // the timeshift streams the player fetches, noted and then served as the server serves them
        LocalServer.get().addHandler("/streaming/timeshift.php", exchange -> {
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
        });
        mHost.connectPortal("");
        EpgHost.awaitFullGuide();
    }

    @After
    public void tearDown() {
        mHost.release();
    }

    @Test
    public void catchupPlaysTheProgrammeAndTheNext() throws Exception {
        MyTvOnlineApp app = (MyTvOnlineApp) RuntimeEnvironment.getApplication();
        app.initLivePlayer(PlayerType.TV_EXO);
        ServiceInfo sportOne = channel("Sport One");
        long now = System.currentTimeMillis();
        // a programme of yesterday, as picked in the grid or the single guide
        Epg nowEpg = EpgManager.getInstance().getNowPlayingEpg(sportOne);
        Epg past = new Epg("x", sportOne.getSvcId(), "sport.one", "Match", now - now % 5400000L - 16 * 5400000L,
                now - now % 5400000L - 15 * 5400000L);
        MolUtils.gotoXtcTimeShiftActivity(app, sportOne, nowEpg, past);
        Intent intent = shadowOf(app).getNextStartedActivity();
        CloudTimeshiftActivity activity = Robolectric.buildActivity(CloudTimeshiftActivity.class, intent).setup().get();
        EpgHost.await("the catch-up streams", () -> mRequests.size() >= 2);
        System.out.println("DBG requests " + mRequests);
    }
}
