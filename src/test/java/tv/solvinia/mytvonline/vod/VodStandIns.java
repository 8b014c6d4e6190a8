package tv.solvinia.mytvonline.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.vod.service.VodService;

/**
 * What the app's start does before a VOD screen opens, for the VOD tests: the stand-in services
 * and local server, the TV service bound, the demo Xtream server connected through
 * ConnectionsManager, and VodManager started on the in-process VodService.
 */
final class VodStandIns {
    static String baseUrl;

    private VodStandIns() {
    }

    static void idleUntil(BooleanSupplier done, String what) {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            // the main looper's clock moves with the waiting, so delayed messages run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    /** The texts of the shown TextViews under view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The nearest clickable view that shows text under root, or null. */
    static View clickableWithText(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (v != null && !v.isClickable()) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickableWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view that shows text under root and returns the intent it starts from activity. */
    static Intent open(Activity activity, View root, String text) {
        idleUntil(() -> clickableWithText(root, text) != null, text + " shown");
        clickableWithText(root, text).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, text + " opened");
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Connects the stand-in Xtream server and loads its VOD catalogue; returns the server. */
    static MolServerInfo connectXtream(Application app) {
        MolServerInfo info = connect(app, "Xtream", "", "demo", "demo123");
        VodManager.get().refreshVodList();
        idleUntil(() -> VodManager.get().getVodInitLoadingtState() == 100, "VOD catalogue loaded");
        return info;
    }

    /** Connects the stand-in Stalker portal, whose catalogue is read page by page. */
    static MolServerInfo connectStalker(Application app) {
        return connect(app, "Stalker", "/stalker_portal/c/", null, null);
    }

    private static MolServerInfo connect(Application app, String name, String path, String user, String password) {
        baseUrl = StandIns.register(app);
        PrefManager.getInstance().initialize(app);
        Intent intent = new Intent(StandIns.TV_SERVICE_ACTION).setPackage(StandIns.TV_SERVICE_PACKAGE);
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

        MOLTvManager tv = MOLTvManager.getInstance();
        int dbId = tv.molAddPortalServer(name, baseUrl + path, user, password, null, "0000", "0", 0, "0");
        MolServerInfo info = tv.molGetServerInfo(dbId);
        ConnectionsManager cm = ConnectionsManager.getInstance();
        assertEquals(0, cm.connectPortalServer(info));
        idleUntil(() -> ConnectionsManager.getStackConnectedServerInfo(info) != null, "server connected");
        cm.refreshServerInfo(info, ConnectionsManager.getStackConnectedServerInfo(info));

        // the in-process VodService, as Android binds it from the manifest
        IBinder vodBinder = Robolectric.setupService(VodService.class).onBind(new Intent(app, VodService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VodService.class), vodBinder);
        VodManager.startInstance(app);
        VodManager.get().start(dbId, cm.getServerType());
        idleUntil(() -> VodManager.get().isPrepared(), "VodService bound");
        return info;
    }
}
