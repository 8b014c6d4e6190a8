/*
 * Drives ConnectionsServerActivity through its add forms against the local server that
 * TvServiceHost binds, then checks what MOLTvManager stored and what LiveManager lists. Each test
 * opens the form with a server-type extra, fills its fields and clicks connect. It then pumps the
 * main looper with runUntilFinished until the activity finishes, because the connect passes
 * through background threads and the bound service. setUp binds before every test and release
 * tears MOLTvManager down after it, so each test starts from a new binding. connectXtream and
 * runUntilFinished are public and static, and the group editor, portal option and settings tests
 * reuse them.
 */
package tv.solvinia.mytvonline.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** Adding a server in the add forms, connecting to it and reading its channels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyTvOnlineApp.class)
public class ConnectionsServerActivityTest {
    /**
     * The Robolectric application, used to build the intents and to bind the service.
     */
    private Application mApp;
    /**
     * Base url of the local server, returned by TvServiceHost.bind; the forms' urls are built from
     * it.
     */
    private String mBase;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mBase = TvServiceHost.bind(mApp);
    }

    @After
    public void release() {
        // MOLTvManager is a singleton reached through getInstance, so it is released after each
        // test instead of carrying the binding into the next one.
        MOLTvManager.getInstance().release();
    }

    /** Runs the main looper until the activity finishes (the connect goes through threads and the service). */
    public static void runUntilFinished(Activity activity) throws InterruptedException {
        // Up to 600 rounds. Each round advances the paused main looper's clock by 100 ms and
        // sleeps 20 ms of real time so worker threads can progress. That allows at most 60 s of
        // looper time and about 12 s of sleeping before the assertion below fails.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("the form did not finish", activity.isFinishing());
    }

    /** Adds the local server's Xtream portal in the portal form and connects to it; returns the finished form. */
    public static ConnectionsServerActivity connectXtream(Application app, String base) throws InterruptedException {
        // The server-type extra picks which form the activity shows; here it is the portal form
        // with nickname, url, user and password fields.
        Intent intent = new Intent(app, ConnectionsServerActivity.class).putExtra("param_mol_server_type", "server_type_portal");
        ConnectionsServerActivity activity = Robolectric.buildActivity(ConnectionsServerActivity.class, intent).setup().get();
        // Runs what setup posted to the main looper, so the form's views exist before they are
        // looked up and filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.portal_nickname_edit)).setText("Xtream");
        ((EditPortalCustomEditText) activity.findViewById(R.id.portal_url_edit_container)).setText(base);
        ((EditText) activity.findViewById(R.id.portal_user_id_edit)).setText("demo");
        ((EditPortalCustomEditText) activity.findViewById(R.id.portal_password_edit_container)).setText("demo123");
        // Clicking connect starts the add-and-connect; the activity finishes only after that
        // succeeds, which runUntilFinished waits for.
        activity.findViewById(R.id.connect_btn).performClick();
        runUntilFinished(activity);
        return activity;
    }

    /**
     * Collects the names of the channels LiveManager returns for argument 0. The tests call it
     * again after each connect, so it reflects whichever server is connected at that moment.
     */
    private static List<String> channelNames() {
        List<String> names = new ArrayList<>();
        for (ServiceInfo service : LiveManager.getInstance().getAllChannelList(0)) {
            names.add(service.getName());
        }
        return names;
    }

    /** A playlist, then an Xtream portal (which disconnects the playlist first); each connects and lists its channels. */
    @Test
    public void addsAPlaylistAndAPortalConnectsAndListsTheirChannels() throws Exception {
        Intent intent = new Intent(mApp, ConnectionsServerActivity.class)
                .putExtra("param_mol_server_type", "server_type_playlist");
        ConnectionsServerActivity activity = Robolectric.buildActivity(ConnectionsServerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.playlist_nickname_edit)).setText("Home");
        ((EditPortalCustomEditText) activity.findViewById(R.id.playlist_url_edit_container)).setText(mBase + "/playlist.m3u");
        // The playlist form needs only a nickname and the url of the playlist file on the local
        // server.
        activity.findViewById(R.id.connect_btn).performClick();
        runUntilFinished(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Besides RESULT_OK, the form reports 1 under param_portal_activity_result after a
        // successful connect.
        assertEquals(1, result.getIntExtra("param_portal_activity_result", 0));
        // Argument 1 lists the playlist just added and argument 0 (below) the portal, as the
        // assertions on each list show.
        List<MolServerInfo> playlists = MOLTvManager.getInstance().molGetServerInfos(1);
        assertEquals(1, playlists.size());
        assertEquals("Home", playlists.get(0).getName());
        assertEquals(mBase + "/playlist.m3u", playlists.get(0).getUrl());
        // The list goes into the failure message, so a failing run shows which channels were read.
        assertTrue(channelNames().toString(), channelNames().contains("Local Weather"));

        activity = connectXtream(mApp, mBase);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<MolServerInfo> portals = MOLTvManager.getInstance().molGetServerInfos(0);
        assertEquals(1, portals.size());
        assertEquals("demo", portals.get(0).getUserId());
        // The MAC prefix was left untouched in the form, so the portal is saved with "default".
        assertEquals("default", portals.get(0).getPrefixMac());
        assertTrue(ConnectionsManager.getInstance().isConnectedServer(portals.get(0).getId()));
        assertTrue(channelNames().toString(), channelNames().containsAll(Arrays.asList("City News", "Toon Town")));
        // The playlist's channel is gone once the portal is connected, which confirms the playlist
        // was disconnected first.
        assertFalse(channelNames().contains("Local Weather"));
    }

    /** A wrong password: the portal asks for a login, and the login dialog's credentials connect. */
    @Test
    public void aRefusedLoginIsRetriedWithTheLoginDialog() throws Exception {
        Intent intent = new Intent(mApp, ConnectionsServerActivity.class).putExtra("param_mol_server_type", "server_type_portal");
        ConnectionsServerActivity activity = Robolectric.buildActivity(ConnectionsServerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.portal_nickname_edit)).setText("Xtream");
        ((EditPortalCustomEditText) activity.findViewById(R.id.portal_url_edit_container)).setText(mBase);
        ((EditText) activity.findViewById(R.id.portal_user_id_edit)).setText("demo");
        ((EditPortalCustomEditText) activity.findViewById(R.id.portal_password_edit_container)).setText("wrong");
        activity.findViewById(R.id.connect_btn).performClick();
        DialogFragment login = null;
        // Polls up to 300 times, advancing the looper 100 ms and sleeping 10 ms each round. It
        // stops once the refused login has made the activity show its dialog under the tag
        // ConnectReqLoginDialog.
        for (int i = 0; i < 300 && login == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConnectReqLoginDialog");
        }
        ((EditText) login.getDialog().findViewById(R.id.login_user_id_edit)).setText("demo");
        ((EditText) login.getDialog().findViewById(R.id.login_password_edit)).setText("demo123");
        // OK resubmits with the dialog's credentials; the form then finishes as it does after a
        // normal connect.
        login.getDialog().findViewById(R.id.login_button_ok).performClick();
        runUntilFinished(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The portal's database id is read from the stored list so the test can check that
        // ConnectionsManager reports that server as connected.
        int dbId = MOLTvManager.getInstance().molGetServerInfos(0).get(0).getId();
        assertTrue(ConnectionsManager.getInstance().isConnectedServer(dbId));
        assertTrue(channelNames().toString(), channelNames().contains("City News"));
    }
}
