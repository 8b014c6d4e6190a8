/*
 * Tests ConnectionsManager against a TV service bound inside the test process. Before each test,
 * the service binder is handed to MOLTvManager and a listener queues every notify message.
 * connectPlaylist repeats the connect steps of the connect screen. The tests then check what the
 * manager reports for a server that is connected, disconnected, taken over or deleted, for DVB
 * connect codes, and for PIN changes. After each test the connection is dropped, MOLTvManager is
 * released, and the last-server properties are reset. This way no test sees another test's server.
 */
package tv.solvinia.mytvonline.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandIns;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

/**
 * The connection state over the stand-in TV service: connect, take over, disconnect, the last
 * server, and the rules the screens read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsManagerTest {
    /**
     * Each entry is a pair of a message code and its bundle. The queue is unbounded, so no message
     * is dropped before await reads it.
     */
    private final LinkedBlockingQueue<Object[]> mMessages = new LinkedBlockingQueue<>();
    private final OnNotifyListener mListener = (msg, bundle) -> mMessages.add(new Object[]{msg, bundle});
    private String mBase;
    /**
     * The manager is a process-wide singleton, so its state carries over between tests unless
     * release clears it.
     */
    private final ConnectionsManager mConnections = ConnectionsManager.getInstance();

    @Before
    public void bindTvService() {
        Application app = RuntimeEnvironment.getApplication();
        mBase = StandIns.register(app);
        // Binds by action and package. Idling the main looper then delivers onServiceConnected, so
        // MOLTvManager holds the binder before the notify listeners are added.
        Intent intent = new Intent("tv.solvinia.service.BIND_TV_SERVICE").setPackage("tv.solvinia.service.real");
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MOLTvManager.getInstance().refreshTvServiceBinder(ISystemAppService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        MOLTvManager.getInstance().addNotifyListener();
        MOLTvManager.getInstance().addNotifyListener(mListener);
    }

    @After
    public void release() {
        mConnections.disconnectServer();
        MOLTvManager.getInstance().release();
        // Writing -1 to both properties leaves no last connected server for the next test.
        SystemProperties.set("persist.aloys.last_server_dbid", "-1");
        SystemProperties.set("persist.aloys.last_server_type", "-1");
    }

    /**
     * Waits up to 20 s for each next message and throws away messages with other codes. It fails
     * only if 20 s pass with no message at all. Skipped messages are lost to later calls.
     */
    private Bundle await(int msg) throws InterruptedException {
        for (Object[] m; (m = mMessages.poll(20, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) m[0] == msg) {
                return (Bundle) m[1];
            }
        }
        throw new AssertionError("no notify message " + msg);
    }

    /**
     * Builds an unsaved playlist entry with id -1, whose URL points at the playlist served under
     * mBase.
     */
    private MolServerInfo playlist(String name) {
        MolServerInfo info = new MolServerInfo();
        info.setId(-1);
        info.setType(MolServerInfo.TYPE_PLAYLIST);
        info.setName(name);
        info.setUrl(mBase + "/playlist.m3u");
        info.setPincode("0000");
        info.setEpgMode("UTC");
        info.setEpgOffset(12);
        info.setGroupChannelNumber("on");
        info.setReserve3("on");
        return info;
    }

    /** As ConnectProgressFragment does: store, scan the downloaded file, take the profile and connect. */
    private MolServerInfo connectPlaylist(MolServerInfo info) throws Exception {
        // Storing the server returns its database id. The entry takes that id, and every later
        // call uses it.
        int dbId = MOLTvManager.getInstance().molAddPlaylistServer(info.getName(), info.getUrl(), null, null, null,
                info.getPincode(), info.getEpgOffset(), info.getGroupChannelNumber());
        info.setId(dbId);
        // Downloads the playlist to the app's temporary playlist path, replacing any earlier copy,
        // so the connect call reads a local file.
        String saved = BaseDataPath.get().getPlaylistTempSavePath();
        try (InputStream in = new URL(info.getUrl()).openStream()) {
            Files.copy(in, Paths.get(saved), StandardCopyOption.REPLACE_EXISTING);
        }
        assertTrue(mConnections.connectPlaylistServer(info, saved));
        // Waits for message 1794 and takes its sat_index, or 108 if the bundle lacks it. That
        // index becomes the server group below.
        int satIndex = await(1794).getInt("sat_index", 108);
        // The 10 passed as the second argument is the value getServerType is expected to report
        // afterwards.
        mConnections.setServerProfile(dbId, 10, 0, 0, null, null, 0, 0, "UTC", 0, 0, 2);
        mConnections.setServerGroup(satIndex);
        mConnections.setConnectedServerInfo(MOLTvManager.getInstance().molGetServerInfo(dbId));
        // Read back from the service so the caller gets the stored record, including its new id.
        return MOLTvManager.getInstance().molGetServerInfo(dbId);
    }

    @Test
    public void connectedPlaylistIsTheStacksAndTheLastServerUntilDisconnected() throws Exception {
        List<MolServerInfo> told = new ArrayList<>();
        // Collects every server the manager announces. The asserts after disconnectServer expect a
        // null entry there.
        ConnectionsManagerBase.ServerConnectionListener listener = told::add;
        mConnections.addServerConnectionListener(listener);

        MolServerInfo server = connectPlaylist(playlist("Playlist"));

        assertEquals(server.getId(), mConnections.getDbId());
        assertTrue(mConnections.isDbServerTypePlaylist());
        assertEquals(10, mConnections.getServerType());
        assertFalse(mConnections.isSingleConnection());
        assertTrue(mConnections.isGroupChannelNumberOn());
        assertEquals(server.getId(), mConnections.getConnectedServerFromStack().getId());
        assertEquals(server.getId(), mConnections.getLastConnectedMolServerInfo().getId());
        assertEquals(MolServerInfo.TYPE_PLAYLIST, mConnections.getLastConnectedMolServerType());
        // Only the latest announcement is checked, because earlier ones may also have arrived.
        assertEquals(server.getId(), told.get(told.size() - 1).getId());

        mConnections.disconnectServer();

        assertEquals(-1, mConnections.getDbId());
        assertFalse(mConnections.isServerConnected());
        assertNull(mConnections.getConnectedServerFromStack());
        assertNull(told.get(told.size() - 1));
        // the last connected server is still known for the next start
        assertEquals(server.getId(), mConnections.getLastConnectedMolServerInfo().getId());
        mConnections.removeServerConnectionListener(listener);
    }

    @Test
    public void takesOverTheConnectionTheServiceHolds() throws Exception {
        MolServerInfo server = connectPlaylist(playlist("Playlist"));
        // Sets the group to 0 first, so the assert below shows refreshServerInfo taking the group
        // from the bundle's ip_sat_index.
        mConnections.setServerGroup(0);

        Bundle stack = ConnectionsManagerBase.getStackConnectedServerInfo(server);
        mConnections.refreshServerInfo(server, stack);

        assertEquals(stack.getInt("ip_sat_index"), mConnections.getServerGroup());
        assertEquals(server.getId(), mConnections.getDbId());
        assertNull(ConnectionsManagerBase.getStackConnectedServerInfo(null));
    }

    @Test
    public void dvbConnectResultCodes() {
        MolServerInfo portal = new MolServerInfo();
        portal.setType(MolServerInfo.TYPE_PORTAL);
        portal.setName("Portal");
        portal.setUrl(mBase);
        portal.setId(ConnectionsManagerBase.addServer(portal));
        // A portal passed to connectDvb is answered with 24. The DVB-T2 server below gets 20 and
        // becomes the connected DVB server.
        assertEquals(24, mConnections.connectDvb(RuntimeEnvironment.getApplication(), portal));

        MolServerInfo dvb = MOLTvManager.getInstance().molGetServerInfo(
                MOLTvManager.getInstance().molAddDvbT2Server4Scan("0", "0", "0000", null));
        assertEquals(20, mConnections.connectDvb(RuntimeEnvironment.getApplication(), dvb));
        assertTrue(mConnections.isDbServerTypeDvb());
        assertTrue(mConnections.isDvbT2());
        assertFalse(mConnections.isSupportVod(false));
    }

    @Test
    public void parentalPinChangeIsStoredWithTheServer() throws Exception {
        // With no server connected, the change returns 3. After connecting it returns 1, and the
        // new PIN is written to both the manager and the stored server record.
        assertEquals(3, mConnections.changePincode("1234"));

        MolServerInfo server = connectPlaylist(playlist("Playlist"));
        assertEquals(1, mConnections.changePincode("4321"));

        assertEquals("4321", mConnections.getPincode());
        assertEquals("4321", MOLTvManager.getInstance().molGetServerInfo(server.getId()).getPincode());
    }

    @Test
    public void deletedServerIsDisconnectedAndForgotten() throws Exception {
        MolServerInfo server = connectPlaylist(playlist("Playlist"));

        // Deleting the connected server is expected to disconnect it, remove its record, and clear
        // the last-server info, so the last type reads -1.
        assertTrue(ConnectionsManagerBase.deleteServer(server));

        assertFalse(mConnections.isServerConnected());
        assertNull(MOLTvManager.getInstance().molGetServerInfo(server.getId()));
        assertNull(mConnections.getLastConnectedMolServerInfo());
        assertEquals(-1, mConnections.getLastConnectedMolServerType());
    }
}
