package tv.solvinia.mytvonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.tuner.TunerStandInService;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.model.HistoryChannelInfo;

/**
 * The live screen's start: MolService binds the box's services and tells what to show.
 */
@RunWith(RobolectricTestRunner.class)
public class MolServiceTest {
    /**
     * Keeps the name of each callback in the order it arrives. Only onStartedByLive also keeps its
     * argument, so a test can compare the server id.
     */
    private static class Recorder implements BaseMolService.OnServiceListener {
        final List<String> calls = new ArrayList<>();
        MolServerInfo server;

        @Override public void hasNoPortal() { calls.add("hasNoPortal"); }
        @Override public void hasNoLastConnectedServer() { calls.add("hasNoLastConnectedServer"); }
        @Override public void onStartedByAlarmReady(MolServerInfo connectedServer) { calls.add("onStartedByAlarmReady"); }
        @Override public void onStartedByAlarmFirePlay(ServiceInfo alarmChannel, GroupItem alarmGroup) { calls.add("onStartedByAlarmFirePlay"); }
        @Override public void onAlarmRecordFired(ServiceInfo channel, GroupItem group, AlarmItem item, int rootUid) { calls.add("onAlarmRecordFired"); }
        @Override public void onSystemServiceConnected() { calls.add("onSystemServiceConnected"); }
        @Override public void onStartedByLive(MolServerInfo toConnectServer, int serviceType) { calls.add("onStartedByLive"); server = toConnectServer; }
        @Override public void onStartedByRecentChannel(MolServerInfo toConnectServer, HistoryChannelInfo historyChannel) { calls.add("onStartedByRecentChannel"); }
    }

    /** The USB tuner service stand-in for the tuner bind intent (no tuner attached). */
    private static void registerTuner(Application app) {
        Intent intent = new Intent(TunerStandInService.ACTION).setPackage(TunerStandInService.PACKAGE);
        // Robolectric builds and creates the service here, and the service's own onBind supplies
        // the binder handed to the app's bind.
        TunerStandInService service = Robolectric.setupService(TunerStandInService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(TunerStandInService.PACKAGE, TunerStandInService.class.getName()), service.onBind(intent));
    }

    private ServiceController<MolService> mController;

    @After
    public void stopTheServiceAndForgetTheLastServer() {
        // Both last-server properties go to -1, undoing what the tests set, so the next test
        // starts without them.
        mController.destroy();
        SystemProperties.set("persist.aloys.last_server_dbid", "-1");
        SystemProperties.set("persist.aloys.last_server_type", "-1");
    }

    private Recorder startByLive() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MolService.class).setAction("ACTION_STARTED_BY_LIVE");
        // create and then startCommand with flags 0 and start id 1 are the calls Android makes for
        // a first start.
        mController = Robolectric.buildService(MolService.class, intent).create().startCommand(0, 1);
        // The first idle lets the service's binds connect and its queued work run before a
        // listener exists.
        shadowOf(Looper.getMainLooper()).idle();
        Recorder recorder = new Recorder();
        // The listener is set only after the start. The second idle then runs what is queued, so
        // the recorder receives the calls.
        mController.get().setOnServiceListener(recorder);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void withNoServerTheLiveScreenIsToldThereIsNoPortal() {
        StandIns.register(RuntimeEnvironment.getApplication());
        registerTuner(RuntimeEnvironment.getApplication());

        Recorder recorder = startByLive();

        // The list of calls is the failure message, so a failing run shows what the service said
        // instead.
        assertTrue(recorder.calls.toString(), recorder.calls.contains("hasNoPortal"));
    }

    @Test
    public void withTheLastServerTheLiveScreenIsToldToConnectIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The returned base url points the playlist below at the local server.
        String base = StandIns.register(app);
        registerTuner(app);
        ISystemAppService tv = ISystemAppService.Stub.asInterface(StandIns.registerTvService(app)
                .onBind(new Intent(StandIns.TV_SERVICE_ACTION)));
        int dbId = tv.molAddPlaylistServer("Playlist", base + "/playlist.m3u", null, null, null, "0000", 12, "off");
        // The stored id and type are what lead MolService to onStartedByLive with this server.
        SystemProperties.set("persist.aloys.last_server_dbid", String.valueOf(dbId));
        SystemProperties.set("persist.aloys.last_server_type", String.valueOf(MolServerInfo.TYPE_PLAYLIST));

        Recorder recorder = startByLive();

        assertTrue(recorder.calls.toString(), recorder.calls.contains("onStartedByLive"));
        // The recorder kept the server passed to onStartedByLive, and its id must be the one the
        // TV service returned.
        assertEquals(dbId, recorder.server.getId());
    }

    @Test
    public void withNoTunerServiceALaterStartIsAnsweredToo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = StandIns.register(app);
        // a box without the USB tuner service: its bind is refused
        shadowOf(app).declareActionUnbindable(TunerStandInService.ACTION);
        ISystemAppService tv = ISystemAppService.Stub.asInterface(StandIns.registerTvService(app)
                .onBind(new Intent(StandIns.TV_SERVICE_ACTION)));
        int dbId = tv.molAddPlaylistServer("Playlist", base + "/playlist.m3u", null, null, null, "0000", 12, "off");
        // Only the id is stored here. The type keeps the -1 from the previous @After, or whatever
        // it was before.
        SystemProperties.set("persist.aloys.last_server_dbid", String.valueOf(dbId));
        Recorder recorder = startByLive();
        // The first start's callbacks are dropped, so only the second start is judged.
        recorder.calls.clear();

        // LiveActivity opened again: the TV and display-mode services are still bound, the tuner is refused again
        mController.withIntent(new Intent(app, MolService.class).setAction("ACTION_STARTED_BY_LIVE")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback is expected, and a refused tuner bind adds nothing else.
        assertEquals(List.of("onStartedByLive"), recorder.calls);
    }
}
