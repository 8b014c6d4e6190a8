package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.IEthernetManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.storage.IStorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;

import standin.afr.DisplayModeStandIn;
import standin.server.LocalServer;
import standin.subtitles.SubtitlesRoutes;
import standin.tmdb.TmdbRoutes;
import standin.tuner.PiconRoutes;
import standin.tuner.TunerStandIns;
import standin.tvprovider.TvProviderStandIns;
import standin.tvservice.StandInTvService;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;

/**
 * Registers the stand-ins of the box's programs in Robolectric, for every part's tests and for the start:
 * the system TV service (package tv.solvinia.service.real, with the app's own versionCode so the version
 * gate passes, reached by the bind intent of SystemServiceBindManager) and the local server on 127.0.0.1.
 * A test begins with the app's data directory (BaseDataPath, /data/vendor/db) empty; the start keeps it.
 */
public final class StandIns {
    public static final String TV_SERVICE_PACKAGE = "tv.solvinia.service.real";
    public static final String TV_SERVICE_ACTION = "tv.solvinia.service.BIND_TV_SERVICE";

    private StandIns() {
    }

    /**
     * Registers everything over an empty data directory and returns the local server's base url, e.g.
     * http://127.0.0.1:40123.
     */
    public static String register(Application app) {
        delete(new File(BaseDataPath.get().getDbBaseDir()));
        return registerKeepingData(app);
    }

    /** Registers everything over the data directory as it is (the start's, kept between runs). */
    public static String registerKeepingData(Application app) {
        new File(BaseDataPath.get().getDbBaseDir()).mkdirs();
        registerTvService(app);
        registerEthernet();
        registerStorage();
        TunerStandIns.register(app);
        TvProviderStandIns.register();
        registerDisplayMode(app);
        LocalServer server = LocalServer.start();
        // tmdb and online subtitles (vod part): their routes, and the app's settings pointed at them
        TmdbRoutes.register(server);
        SubtitlesRoutes.register(server);
        PiconRoutes.register(server);
        return server.getBaseUrl();
    }

    /**
     * The box's Ethernet service, which Robolectric lacks: one interface, eth0, always there. It only
     * records the app's listeners.
     */
    static void registerEthernet() {
        IEthernetManager ethernet = (IEthernetManager) Proxy.newProxyInstance(IEthernetManager.class.getClassLoader(),
                new Class<?>[] {IEthernetManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAvailableInterfaces":
                            return new String[] {"eth0"};
                        case "getInterfaceList":
                            return Collections.singletonList("eth0");
                        case "isAvailable":
                            return true;
                        case "asBinder":
                            return null;
                        default:
                            return null;
                    }
                });
        ShadowServiceManager.addBinderService(Context.ETHERNET_SERVICE, IEthernetManager.class, ethernet);
    }

    /**
     * The box's mount service, whose volume list Robolectric leaves empty: the USB disk the stand-in TV
     * service reports, mounted, and like the internal storage one of the platform's external storage volumes.
     */
    static void registerStorage() {
        VolumeInfo usb = new VolumeInfo("public:8,1", VolumeInfo.TYPE_PUBLIC, null, null);
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.addExternalDir(root.getPath());
        usb.path = ShadowEnvironment.addExternalDir(new File(root, "usb1").getPath()).getPath();
        usb.state = VolumeInfo.STATE_MOUNTED;
        IStorageManager mount = (IStorageManager) Proxy.newProxyInstance(IStorageManager.class.getClassLoader(),
                new Class<?>[] {IStorageManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getVolumes")) {
                        return new VolumeInfo[] {usb};
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    return type == long.class ? (Object) 0L : null;
                });
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, mount);
    }

    /** A new stand-in TV service for the bind intent, and its package with the app's versionCode. */
    public static StandInTvService registerTvService(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = TV_SERVICE_PACKAGE;
        try {
            PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            info.versionCode = own.versionCode;
            info.setLongVersionCode(own.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TV_SERVICE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);

        Intent intent = new Intent(TV_SERVICE_ACTION).setPackage(TV_SERVICE_PACKAGE);
        StandInTvService service = Robolectric.setupService(StandInTvService.class);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(TV_SERVICE_PACKAGE, StandInTvService.class.getName()), binder);
        return service;
    }

    /** A new stand-in display-mode service for AfrBinder's bind intent. */
    public static DisplayModeStandIn registerDisplayMode(Application app) {
        DisplayModeStandIn service = new DisplayModeStandIn();
        Intent intent = new Intent("tv.solvinia.productservice.BIND_PRODUCT_SERVICE").setPackage("tv.solvinia.productservice");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("tv.solvinia.productservice", DisplayModeStandIn.class.getName()), service);
        return service;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
