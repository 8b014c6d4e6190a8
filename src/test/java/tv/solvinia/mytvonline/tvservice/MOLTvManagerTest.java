package tv.solvinia.mytvonline.tvservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandIns;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;

@RunWith(RobolectricTestRunner.class)
public class MOLTvManagerTest {
    private final LinkedBlockingQueue<Object[]> mMessages = new LinkedBlockingQueue<>();
    private final OnNotifyListener mListener = (msg, bundle) -> mMessages.add(new Object[]{msg, bundle});
    private String mBase;

    @Before
    public void bindTvService() {
        Application app = RuntimeEnvironment.getApplication();
        mBase = StandIns.register(app);
        // as SystemServiceBindManager binds it
        Intent intent = new Intent("tv.solvinia.service.BIND_TV_SERVICE").setPackage("tv.solvinia.service.real");
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MOLTvManager.getInstance().refreshTvServiceBinder(ISystemAppService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MOLTvManager.getInstance().release();
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MOLTvManager.getInstance().isAliveCheck());
        MOLTvManager.getInstance().addNotifyListener();
        MOLTvManager.getInstance().addNotifyListener(mListener);
    }

    @After
    public void release() {
        MOLTvManager.getInstance().release();
    }

    private Bundle await(int msg) throws InterruptedException {
        for (Object[] m; (m = mMessages.poll(20, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) m[0] == msg) {
                return (Bundle) m[1];
            }
        }
        throw new AssertionError("no notify message " + msg);
    }

    /** The group names, and the channel names of every group page by page as the live list reads them. */
    private static List<String> groupsAndChannels(int dbType, int dbId, int svcType) {
        MOLTvManager tv = MOLTvManager.getInstance();
        Bundle groups = tv.getOttLiveGroup(dbId, svcType, 0);
        assertEquals(0, groups.getInt("result"));
        List<String> out = new ArrayList<>();
        int[] ids = groups.getIntArray("idx_list");
        for (int g = 0; g < ids.length; g++) {
            StringBuilder sb = new StringBuilder(groups.getStringArray("str_list")[g]).append(':');
            int received = 0;
            Bundle page;
            do {
                page = tv.getOttServiceInfoList(dbType, dbId, svcType, received, ids[g], false, 0);
                for (String name : page.getStringArray("svc_name_arr")) {
                    sb.append(' ').append(name.replaceFirst("\n.*", ""));
                }
                received += page.getInt("response_count");
            } while (page.getInt("response_count") > 0 && received < page.getInt("total_count"));
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    public void connectsPortalsAndPlaylistAndReadsTheirGroupsAndChannels() throws Exception {
        MOLTvManager tv = MOLTvManager.getInstance();

        int xtream = tv.molAddPortalServer("Xtream", mBase, "demo", "demo123", null, "0000", "0", 0, "0");
        assertEquals(0, tv.appOttConnectServerLast(xtream, 0, "Xtream", mBase, "demo", "demo123", 0, 0, 0));
        assertEquals(1, await(4611).getInt("server_type"));
        assertEquals(xtream, await(4614).getInt("db_id"));
        assertEquals(Arrays.asList("All: City News Global 24 Parliament Live Sport One Motor TV Toon Town",
                "News: City News Global 24 Parliament Live", "Sports: Sport One Motor TV", "Kids: Toon Town"),
                groupsAndChannels(0, xtream, 0));
        assertEquals(Arrays.asList("All: Classic FM Radio Jazz Radio", "Music Radio: Classic FM Radio Jazz Radio"),
                groupsAndChannels(0, xtream, 1));

        int stalker = tv.molAddPortalServer("Stalker", mBase + "/stalker_portal/c/", null, null, null, "0000", "0", 0, "0");
        tv.appOttConnectServerLast(stalker, 0, "Stalker", mBase + "/stalker_portal/c/", null, null, 0, 0, 0);
        assertEquals(0, await(4611).getInt("server_type"));
        await(4614);
        assertEquals("Sports: Sport One Motor TV", groupsAndChannels(0, stalker, 0).get(2));

        // the app downloads the playlist itself and hands the file to the service
        String saved = BaseDataPath.get().getPlaylistTempSavePath();
        try (InputStream in = new URL(mBase + "/playlist.m3u").openStream()) {
            Files.copy(in, Paths.get(saved), StandardCopyOption.REPLACE_EXISTING);
        }
        int playlist = tv.molAddPlaylistServer("Playlist", mBase + "/playlist.m3u", null, null, null, "0000", 0, "0");
        assertEquals(0, tv.appM3uSetScanParam(0, 1, saved, playlist, "Playlist"));
        assertEquals(0, tv.appM3uStartScanLast(0, playlist));
        await(1794);
        assertEquals(Arrays.asList("All: City News Global 24 HD Sport One Motor TV Local Weather",
                "News: City News Global 24 HD", "Sports: Sport One Motor TV", "Local: Local Weather"),
                groupsAndChannels(1, playlist, 0));
        Bundle page = tv.getOttServiceInfoList(1, playlist, 0, 0, 0x20000000, false, 0);
        assertEquals("City News\n<tvg-id>city.news</tvg-id>", page.getStringArray("svc_name_arr")[0]);
        assertArrayEquals(new String[]{"Jazz Radio\n<tvg-id>jazz.radio</tvg-id>"},
                tv.getOttServiceInfoList(1, playlist, 1, 0, 0x20000000, false, 0).getStringArray("svc_name_arr"));
        assertNotNull(tv.molGetServerInfo(playlist));
        assertEquals(3, tv.getAllMolServerCount());
    }
}
