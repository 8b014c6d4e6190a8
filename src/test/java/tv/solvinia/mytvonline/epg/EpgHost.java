/*
 * Sets up the guide tests' environment and connects servers the way the app does. The constructor
 * sends the app's data folder to a temporary folder and registers the local services from
 * StandIns. It makes binding EpgService return a Robolectric-built EpgService, hands the TV
 * service binder to MOLTvManager, and queues every notify message. Tests then call connectPlaylist
 * or connectPortal, which store a server, ask for the connection, wait for the notify replies and
 * end in connected. The static helpers idle the main looper so that work posted back from service
 * threads runs. release undoes the connection and the listener.
 */
package tv.solvinia.mytvonline.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManagerBase;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

/**
 * The box around the EPG, alarm and recording tests: the stand-in TV service bound to MOLTvManager and
 * EpgService bound as the system binds the app's service, and a server connected as ConnectProgressFragment
 * connects it (stored, connected, profile taken, live lists loaded, EPG service started).
 */
public final class EpgHost {
    /**
     * Static, so the temporary folder is made once and shared by every host created in the same
     * test JVM.
     */
    private static File sDataDir;
    public final Application app;
    public final String base;
    /**
     * Each entry is a pair of message code and Bundle; awaitNotify takes entries out in arrival
     * order.
     */
    final LinkedBlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
    /**
     * Kept in a field so release can remove the same listener instance it added.
     */
    private final OnNotifyListener mListener = (msg, bundle) -> messages.add(new Object[]{msg, bundle});

    public EpgHost(Application app) {
        this.app = app;
        // Runs first, so every later call in this constructor that asks BaseDataPath for the data
        // folder gets the temporary one.
        useOwnDataDir();
        // The returned base is the prefix of every server URL that connectPlaylist and
        // connectPortal build.
        base = StandIns.register(app);
        Intent epg = new Intent(app, EpgService.class);
        // Without this, Robolectric's bindService for the EpgService intent would not deliver the
        // onBind binder of a service created here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(epg, new ComponentName(app, EpgService.class),
                Robolectric.setupService(EpgService.class).onBind(epg));
        Intent intent = new Intent(StandIns.TV_SERVICE_ACTION).setPackage(StandIns.TV_SERVICE_PACKAGE);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the raw binder as ISystemAppService so MOLTvManager can call the TV
                // service through it.
                MOLTvManager.getInstance().refreshTvServiceBinder(ISystemAppService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MOLTvManager.getInstance().release();
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric posts onServiceConnected to the main looper, so idling here hands the binder
        // to MOLTvManager before the listeners below are added.
        idle();
        MOLTvManager.getInstance().addNotifyListener();
        MOLTvManager.getInstance().addNotifyListener(mListener);
    }

    /**
     * The box's data folder (/data/vendor/db) in a folder of this test run, apart from other runs on the
     * machine. Its path has no '-': the service's reply file names are split on it.
     */
    static void useOwnDataDir() {
        try {
            if (sDataDir == null) {
                sDataDir = Files.createTempDirectory("epgdb").toFile();
                sDataDir.deleteOnExit();
            }
            // Reflection swaps the private static mInstance for a subclass that overrides only
            // getDbBaseDir; the other paths keep BaseDataPath's own behaviour.
            Field instance = BaseDataPath.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, new BaseDataPath() {
                @Override
                public String getDbBaseDir() {
                    return sDataDir.getPath();
                }
            });
        } catch (IOException | ReflectiveOperationException e) {
            // Wraps both checked failures so the constructor need not declare them.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops the EPG service before disconnecting the server, then drops this host's listener
     * before releasing MOLTvManager.
     */
    public void release() {
        EpgManager.getInstance().stopEpgService();
        ConnectionsManager.getInstance().disconnectServer();
        MOLTvManager.getInstance().removeNotifyListener(mListener);
        MOLTvManager.getInstance().release();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work of the service threads posts back to it). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 600 rounds with a 50 ms sleep give about 30 seconds, plus the time spent idling and
        // checking.
        for (int i = 0; i < 600; i++) {
            // Idles before each check, so results that service threads posted back to the main
            // looper are applied first.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public Bundle awaitNotify(int msg) throws InterruptedException {
        // Each poll waits up to 30 seconds for the next message. Messages with another code are
        // dropped, so a later call cannot find them, and the whole wait can run longer while other
        // messages keep arriving.
        for (Object[] m; (m = messages.poll(30, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) m[0] == msg) {
                return (Bundle) m[1];
            }
        }
        throw new AssertionError("no notify message " + msg);
    }

    /** Waits for the full guide of the connected server. */
    public static void awaitFullGuide() throws InterruptedException {
        // Static: it reads only EpgService's shared state, not this host.
        await("the full guide", () -> EpgService.getEpgAllState().getState() == EpgService.EPG_ALL_COMPLETE);
    }

    /** The TV channel of that name in the live lists. */
    public static ServiceInfo channel(String name) {
        // Compares names exactly and returns the first match; the error reports how many channels
        // the list held.
        List<ServiceInfo> channels = LiveManager.getInstance().getAllChannelList(0);
        for (ServiceInfo s : channels) {
            if (name.equals(s.getName())) {
                return s;
            }
        }
        throw new AssertionError("no channel " + name + " in " + channels.size());
    }

    /** An M3U playlist server of the local server whose guide is at epgPath. */
    public MolServerInfo connectPlaylist(String epgPath) throws Exception {
        // The id starts at -1 and is replaced by the one addServer returns, where -1 means the
        // server was not stored.
        MolServerInfo info = new MolServerInfo();
        info.setId(-1);
        info.setType(MolServerInfo.TYPE_PLAYLIST);
        info.setName("Playlist");
        info.setUrl(base + "/playlist.m3u");
        info.setPlaylistEpgUrl(base + epgPath);
        info.setPincode("0000");
        info.setEpgMode("UTC");
        info.setEpgOffset(12);
        info.setGroupChannelNumber("on");
        int dbId = ConnectionsManagerBase.addServer(info);
        assertNotEquals(-1, dbId);
        info.setId(dbId);
        String saved = BaseDataPath.get().getPlaylistTempSavePath();
        // Downloads the playlist from the local server into the path BaseDataPath gives, replacing
        // any copy from an earlier test, and connectPlaylistServer then reads that file.
        try (InputStream in = new URL(info.getUrl()).openStream()) {
            Files.copy(in, Paths.get(saved), StandardCopyOption.REPLACE_EXISTING);
        }
        assertTrue(ConnectionsManager.getInstance().connectPlaylistServer(info, saved));
        // sat_index falls back to 108 when the reply Bundle lacks it; the playlist path always
        // hands server type 10 to connected.
        int satIndex = awaitNotify(1794).getInt("sat_index", 108);
        return connected(dbId, 10, satIndex, true);
    }

    /** An Xtream Codes server (any url) or a Stalker portal (url ending in /c/) of the local server. */
    public MolServerInfo connectPortal(String path) throws Exception {
        // Starts the EPG service once connected.
        return connectPortal(path, true);
    }

    public MolServerInfo connectPortal(String path, boolean startEpg) throws Exception {
        MolServerInfo info = new MolServerInfo();
        info.setId(-1);
        info.setType(MolServerInfo.TYPE_PORTAL);
        info.setName("Portal");
        info.setUrl(base + path);
        info.setUserId("demo");
        info.setPassword("demo123");
        info.setPincode("0000");
        info.setEpgMode("UTC");
        info.setEpgOffset(12);
        info.setGroupChannelNumber("on");
        int dbId = ConnectionsManagerBase.addServer(info);
        assertNotEquals(-1, dbId);
        info.setId(dbId);
        // Passes the server as MOLTvManager reads it back by id and expects 0.
        assertEquals(0, ConnectionsManager.getInstance().connectPortalServer(MOLTvManager.getInstance().molGetServerInfo(dbId)));
        // The two replies are awaited in this order; since awaitNotify drops other codes, a 4614
        // reply that came before 4611 would be discarded and the second wait would time out.
        int serverType = awaitNotify(4611).getInt("server_type");
        int satIndex = awaitNotify(4614).getInt("ip_sat_index");
        return connected(dbId, serverType, satIndex, startEpg);
    }

    /**
     * Repeats the steps the app takes after a server connects and returns the server info as
     * MOLTvManager holds it after the profile and group are set.
     */
    private MolServerInfo connected(int dbId, int serverType, int satIndex, boolean startEpg) throws InterruptedException {
        ConnectionsManager connections = ConnectionsManager.getInstance();
        connections.setServerProfile(dbId, serverType, 0, 0, null, null, 0, 0, "UTC", 0, 0, 2);
        connections.setServerGroup(satIndex);
        MolServerInfo info = MOLTvManager.getInstance().molGetServerInfo(dbId);
        connections.setConnectedServerInfo(info);
        LiveManager.getInstance().refreshServerData(dbId);
        // With startEpg false the guide is not fetched, so a test can drive EPG parsing itself.
        if (startEpg) {
            EpgManager.getInstance().startEpgService(app);
        }
        // Runs whatever the refresh and the service start posted to the main looper before
        // returning.
        idle();
        return info;
    }
}
