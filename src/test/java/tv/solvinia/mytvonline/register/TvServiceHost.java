/*
 * Prepares the app's services for tests. StandIns.register yields the local server's base url, and
 * the app's EpgService and VodService are bound in process. The TV service is bound by action and
 * package so that its binder reaches MOLTvManager. bind then idles the main looper, so the
 * connection callback has run before addNotifyListener is called.
 */
package tv.solvinia.mytvonline.register;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

import standin.StandIns;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.vod.service.VodService;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** Registers the stand-ins and binds the stand-in TV service to MOLTvManager, as the app's bind manager does. */
public final class TvServiceHost {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private TvServiceHost() {
    }

    /** Returns the local server's base url. */
    public static String bind(Application app) {
        String base = StandIns.register(app);
        bindLocalService(app, EpgService.class);
        bindLocalService(app, VodService.class);
        Intent intent = new Intent(StandIns.TV_SERVICE_ACTION).setPackage(StandIns.TV_SERVICE_PACKAGE);
        // onServiceConnected hands the binder, wrapped as ISystemAppService, to MOLTvManager; a
        // disconnect releases the manager.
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
        MOLTvManager.getInstance().addNotifyListener();
        return base;
    }

    /** The app's own service, handed to bindService as the system does. */
    private static void bindLocalService(Application app, Class<? extends Service> service) {
        Intent intent = new Intent(app, service);
        // Robolectric's bindService delivers this binder for an equal intent. setupService creates
        // the service and runs onCreate before onBind is asked for the binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                Robolectric.setupService(service).onBind(intent));
    }
}
