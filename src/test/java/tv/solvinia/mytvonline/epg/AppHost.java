package tv.solvinia.mytvonline.epg;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.function.BooleanSupplier;

import standin.Host;
import standin.StandIns;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.mytvonline.IntroActivity;
import tv.solvinia.mytvonline.MolService;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.live.ILiveFragment;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.vod.service.VodService;

/**
 * The box with one server of the local server registered and last connected, the app started from the
 * launcher and run until its live page plays: an M3U playlist with its XMLTV guide, an Xtream Codes
 * server or a Stalker portal.
 */
public final class AppHost {
    public final Application app;
    public final String base;
    public final int serverId;
    private final Host mHost;

    private AppHost(boolean portal, String path, String epgPath, boolean catchupInGrid) throws Exception {
        // the maker's HAL service the player checks for (exolib Exclude): set by the test only
        ShadowSystemProperties.override("init.svc.hwan-1-1", "running");
        app = RuntimeEnvironment.getApplication();
        EpgHost.useOwnDataDir();
        base = StandIns.register(app);
        ISystemAppService tv = ISystemAppService.Stub.asInterface(StandIns.registerTvService(app)
                .onBind(new Intent(StandIns.TV_SERVICE_ACTION)));
        serverId = portal
                ? tv.molAddPortalServer("Portal", base + path, "demo", "demo123", "", "0000", "UTC", 12, "0")
                : tv.molAddPlaylistServer("Home", base + path, "", base + epgPath, "", "0000", 12, "0");
        if (catchupInGrid) {
            // the server's setting "request catch-up in the grid" (reserved field 3)
            tv.molUpdatePortalServerReserve(serverId, null, null, "on", null, null);
        }
        tv.appSetProperty("persist.aloys.last_server_dbid", String.valueOf(serverId));
        mHost = new Host(app);
        mHost.bindable(MolService.class, new Intent(app, MolService.class),
                new Intent(app, MolService.class).setAction("ACTION_STARTED_BY_LIVE"));
        mHost.bindable(VodService.class, new Intent(app, VodService.class));
        mHost.bindable(EpgService.class, new Intent(app, EpgService.class));
    }

    public static AppHost playlist(String epgPath) throws Exception {
        return new AppHost(false, "/playlist.m3u", epgPath, false);
    }

    public static AppHost xtream() throws Exception {
        return new AppHost(true, "", null, false);
    }

    /** An Xtream Codes server whose grid asks for the catch-up guide of its archived channels. */
    public static AppHost xtreamWithCatchupInGrid() throws Exception {
        return new AppHost(true, "", null, true);
    }

    public static AppHost stalker() throws Exception {
        return new AppHost(true, "/stalker_portal/c/", null, false);
    }

    /** Starts the app from the launcher and runs it until the live page plays. */
    public LiveActivity start() {
        mHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(app, IntroActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        runUntil(() -> top() instanceof ILiveFragment && ((MyTvOnlineApp) app).getLivePlayer() != null
                && ((MyTvOnlineApp) app).getLivePlayer().isPlaying());
        return (LiveActivity) mHost.current();
    }

    /** Leaves the app: every screen finishes, the app's services and the TV service binding go. */
    public void release() {
        for (int i = 0; i < 20 && mHost.current() != null; i++) {
            mHost.current().finish();
            mHost.settle(100);
        }
        EpgManager.getInstance().stopEpgService();
        MOLTvManager.getInstance().release();
    }

    public Activity current() {
        return mHost.current();
    }

    /** The page of the activity in front. */
    public Fragment top() {
        return mHost.current() instanceof FragmentActivity
                ? ((FragmentActivity) mHost.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                : null;
    }

    public void run(long ms) {
        mHost.settle(ms);
    }

    public void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in 30 s:\n" + mHost.dump());
        }
    }

    /** A short press of the remote's key (its KeyEvent.KEYCODE_ name without the prefix). */
    public void press(String key) {
        mHost.key(key);
    }

    /** Holds the key down, as the system reports it: the first press, a repeat flagged long press, the release. */
    public void hold(String key) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        View root = mHost.current().getWindow().getDecorView();
        if (!root.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
        }
        long down = SystemClock.uptimeMillis();
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        mHost.settle(600);
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1,
                0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        mHost.settle(400);
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        mHost.settle(300);
    }

    /** Presses the key until the focused view shows the text (at most ten times). */
    public void moveFocusTo(String text, String key) {
        for (int i = 0; i < 10 && !focused().contains(text); i++) {
            press(key);
        }
        if (!focused().contains(text)) {
            throw new AssertionError("no focus on " + text + ":\n" + dump());
        }
    }

    /** The focused view as the dump describes it. */
    public String focused() {
        for (String line : mHost.dump().split("\n")) {
            if (line.startsWith("focus: ")) {
                return line;
            }
        }
        return "";
    }

    public String dump() {
        return mHost.dump();
    }
}
