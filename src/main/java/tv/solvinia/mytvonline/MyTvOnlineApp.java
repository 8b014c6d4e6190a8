/*
 * Application class that sets up logging, crash capture and the app-wide manager singletons at
 * process start. It owns the single LivePlayer that the rest of the app reaches through
 * getLivePlayer. initLivePlayer reuses the current player when its type matches; otherwise it
 * builds a new one, registers mNotifyListener with MOLTvManager and informs every registered
 * OnLivePlayerInitListener. A server-disconnect notification stops playback on the main thread.
 * initSSL makes HttpsURLConnection use a TLS context whose trust checks delegate to the platform
 * default trust manager, and killSelf stops services and playback before possibly force-stopping
 * the package.
 */
package tv.solvinia.mytvonline;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import tv.solvinia.androidtvutil.log.LogUtils;
import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.mytvonline.common.manager.NtpManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.AppLifeObserver;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.view.EpgGridItemViewMargin;
import tv.solvinia.mytvonline.firebase.DailyReporter;
import tv.solvinia.mytvonline.firebase.FirebaseManager;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteProvider;
import tv.solvinia.mytvonline.live.history.HistoryManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.player.LiveExoPlayer;
import tv.solvinia.mytvonline.live.player.LivePlayer;
import tv.solvinia.mytvonline.live.player.PlayerType;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.tvservice.SOManager;
import tv.solvinia.mytvonline.vod.VodManager;

public class MyTvOnlineApp extends Application
{
    /**
     * Null until initLivePlayer runs; replaced when a different PlayerType is requested.
     */
    private LivePlayer mLivePlayer;
    /**
     * Created when the Application is constructed on the main thread, so it uses the main looper
     * and its posted tasks run there.
     */
    private Handler mHandler = new Handler();

    private OnNotifyListener mNotifyListener = new OnNotifyListener()
    {
        @Override
        public void onNotifyMessageReceived(int msgID, Bundle data)
        {
            // Only ServerDisconnected is handled; every other message ID is ignored.
            switch (msgID)
            {
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_ServerDisconnected:
                    Clog.r("MyTvOnlineApp", "NOTIFYMSG_OTT_INFO_ServerDisconnected - dbId: " + data.getInt("db_id"));
                    // Posted so the stop runs on the main thread; the playing check happens when
                    // the task runs rather than on receipt, so a player already stopped by then is
                    // left alone.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLivePlayer != null && mLivePlayer.isPlaying())
                            {
                                mLivePlayer.requestStopPlayback(true);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Guarded by synchronizing on the list itself in register, unregister and initLivePlayer.
     */
    private final ArrayList<OnLivePlayerInitListener> mOnLivePlayerInitCallbacks = new ArrayList<>();

    /**
     * The single trust manager in this array delegates every check to defaultTrustManager, so a
     * certificate chain is accepted only if the platform default trust manager accepts it.
     */
    TrustManager[] trustAllCerts = new TrustManager[]
            {
                    new X509TrustManager()
                    {
                        @Override
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                                throws java.security.cert.CertificateException
                        {
                            defaultTrustManager().checkClientTrusted(chain, authType);
                        }

                        @Override
                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                                throws java.security.cert.CertificateException
                        {
                            defaultTrustManager().checkServerTrusted(chain, authType);
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers()
                        {
                            try
                            {
                                // getAcceptedIssuers cannot throw a checked exception, so a
                                // failure to obtain the default manager yields an empty issuer
                                // array instead.
                                return defaultTrustManager().getAcceptedIssuers();
                            }
                            catch (java.security.cert.CertificateException e)
                            {
                                return new java.security.cert.X509Certificate[]
                                        {};
                            }
                        }
                    }
            };

    /**
     * Builds a fresh TrustManagerFactory on every call; init with a null KeyStore loads the system
     * default CA store. It returns the first X509TrustManager found, and it wraps setup failures
     * in CertificateException, the checked type that the X509TrustManager methods may throw.
     */
    private static X509TrustManager defaultTrustManager() throws java.security.cert.CertificateException
    {
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers())
            {
                if (tm instanceof X509TrustManager)
                {
                    return (X509TrustManager) tm;
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new java.security.cert.CertificateException(e);
        }
        // Reached only when the factory returned no X509TrustManager at all.
        throw new java.security.cert.CertificateException("No X509TrustManager available");
    }

    /**
     * Called from initLivePlayer each time a new player is built, not when an existing player is
     * reused.
     */
    public interface OnLivePlayerInitListener
    {
        void onLivePlayerInitialized(LivePlayer livePlayer);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The instance is discarded; only the constructor's effect with this context matters.
        new EpgGridItemViewMargin(this);

        // Logging is configured before the crash handler is installed and before the first Clog
        // call below.
        setLogMode();
        // Installed early so that exceptions thrown during the remaining setup are also written to
        // a crash file.
        MyTvOnlineCrash.getInstance().init(this);

        Clog.r("MyTvOnlineApp", "onCreate start");

        PrefManager.getInstance().initialize(this);
        NtpManager.getInstance().initialize(this);
        VodManager.startInstance(this);
        PreviewChannelManager.Companion.initialize(this);
        HistoryManager.Companion.initialize(this);
        SOManager.Companion.initialize(this);
        FirebaseManager.getInstance().init(this);

        // Registers AppLifeObserver for process-wide foreground and background lifecycle events.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(AppLifeObserver.Companion);

        DailyReporter.Companion.start(this);

        // Any HttpsURLConnection created before this call keeps the previous default socket
        // factory.
        initSSL();

        GarbageUtil.clearEpgFiles("/data/vendor/db");

        Clog.r("MyTvOnlineApp", "onCreate end");
    }

    private void initSSL() {
        try {
            // Install the platform-default trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom leave SSLContext on its defaults; only the
            // trust managers are supplied.
            sc.init(null, trustAllCerts, null);
            // Sets the process-wide default for HttpsURLConnection instances created from now on;
            // if either exception below occurs, the earlier default stays in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();

        Clog.r("MyTvOnlineApp", "onTerminate");

        MOLTvManager moltvManager = MOLTvManager.getInstance();
        // Undoes the listener registration made by initLivePlayer, then releases the player it
        // created.
        moltvManager.removeNotifyListener(mNotifyListener);

        mLivePlayer.release();
        mLivePlayer = null;

        FirebaseManager.getInstance().release();
    }

    private void setLogMode()
    {
        // The system debuggable property is read with 0 as the fallback, and only a value of
        // exactly 1 turns on debug logging in Clog.
        int debuggable = SysPropertyUtils.getDebuggable(0);
        boolean isDebug = debuggable == 1;
        Log.i("MyTvOnlineApp", "onCreate roDebug = " + debuggable);
        Log.i("MyTvOnlineApp", "onCreate isDebug = " + isDebug);
        Clog.initWithCrashlytics(LogUtils.MODE_CONSOLE, "[MyTvOnlineApp]", isDebug);
    }

    public void registerOnLivePlayerInitListener(OnLivePlayerInitListener listener)
    {
        synchronized (mOnLivePlayerInitCallbacks)
        {
            // Duplicates, judged by equals, are ignored, so a listener is called at most once per
            // new player.
            if (!mOnLivePlayerInitCallbacks.contains(listener))
            {
                mOnLivePlayerInitCallbacks.add(listener);
            }
        }
    }

    public void unregisterOnLivePlayerInitListener(OnLivePlayerInitListener listener)
    {
        synchronized (mOnLivePlayerInitCallbacks)
        {
            mOnLivePlayerInitCallbacks.remove(listener);
        }
    }

    public void initLivePlayer(PlayerType playerType)
    {
        Clog.r("MyTvOnlineApp", "initLivePlayer - playerType : " + playerType);

        LivePlayer livePlayer = getLivePlayer();

        if (livePlayer != null)
        {
            Clog.r("MyTvOnlineApp", "initLivePlayer - last live playerType : " + livePlayer.getPlayerType());

            // A type change releases the old player; a matching type keeps it, so repeated calls
            // with the same type only reassign the same instance and fire no callbacks.
            if (livePlayer.getPlayerType() != playerType)
            {
                Clog.r("MyTvOnlineApp", "initLivePlayer - stop last live player");

                livePlayer.release();
                livePlayer = null;
            }
        }

        if (livePlayer != null)
        {
            mLivePlayer = livePlayer;
        }
        else
        {
            // Only TV_EXO and RADIO_EXO create a player here; both build a LiveExoPlayer with the
            // requested type.
            switch (playerType)
            {

                case TV_EXO:
                case RADIO_EXO:
                    mLivePlayer = new LiveExoPlayer(getApplicationContext(), playerType);
                    break;
            }

            // init runs before listeners are informed, so callbacks receive an already initialized
            // player.
            mLivePlayer.init();

            MOLTvManager moltvManager = MOLTvManager.getInstance();
            // Added each time a new player is built; onTerminate removes it.
            moltvManager.addNotifyListener(mNotifyListener);

            // Callbacks run while holding the list lock, so register and unregister calls from
            // other threads wait until every callback has returned.
            synchronized (mOnLivePlayerInitCallbacks)
            {
                for (OnLivePlayerInitListener callback : mOnLivePlayerInitCallbacks)
                {
                    callback.onLivePlayerInitialized(mLivePlayer);
                }
            }
        }
    }

    public LivePlayer getLivePlayer()
    {
        return mLivePlayer;
    }

    public PvrController getPvrController()
    {
        // Null when no player has been created yet.
        return mLivePlayer != null ? mLivePlayer.getPvrController() : null;
    }

    /**
     * Stops playback and services, then force-stops this app's process unless it is kept alive.
     */
    public static void killSelf(Activity activity)
    {

        Clog.r("MyTvOnlineApp", "killSelf acitivty");

        // Services, favorites and playback are shut down before the process check, so this cleanup
        // happens even when the package is not force-stopped.
        EpgManager.getInstance().stopEpgService();
        VodManager.get().stop();
        LiveManager.getInstance().changeAppState(TAppState.STATE_AndroidApp);
        LiveFavoriteProvider.getInstance().release();

        // The activity must belong to this app, since its application context is cast to
        // MyTvOnlineApp.
        MyTvOnlineApp application = (MyTvOnlineApp) activity.getApplicationContext();
        LivePlayer livePlayer = application.getLivePlayer();

        if (livePlayer != null)
        {
            livePlayer.requestStopPlayback(true);
        }

        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        // Only the process named after this package is examined, and every branch for it ends the
        // loop. Flags other than 2 or 4 force-stop the package, flag 2 leaves it running, and flag
        // 4 force-stops it only when the package is not a HOME-category app, then returns.
        for (ActivityManager.RunningAppProcessInfo p : processes)
        {
            if (!p.processName.equals(activity.getPackageName()))
            {
                continue;
            }

            if (p.flags != 2 && p.flags != 4)
            {
                activityManager.forceStopPackage(p.processName);
            }
            else if (p.flags == 4)
            {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_HOME);
                // Lists every activity that handles MAIN with CATEGORY_HOME, so the loop below can
                // tell whether this package provides one.
                List<ResolveInfo> launcherApps = activity.getPackageManager().queryIntentActivities(mainIntent, 0);

                boolean isLauncher = false;
                for (ResolveInfo launcherApp : launcherApps)
                {
                    if (p.processName.equals(launcherApp.activityInfo.applicationInfo.packageName))
                    {
                        isLauncher = true;
                        break;
                    }
                }

                if (isLauncher == false)
                {
                    activityManager.forceStopPackage(p.processName);
                }

                return;
            }

            break;
        }
    }

    /**
     * Stops playback and services, then force-stops this app's process unless it is kept alive.
     */
    public static void killSelf(Context context)
    {

        Clog.r("MyTvOnlineApp", "killSelf");

        // Same cleanup sequence as the Activity overload, for callers that hold only a Context.
        EpgManager.getInstance().stopEpgService();
        VodManager.get().stop();
        LiveManager.getInstance().changeAppState(TAppState.STATE_AndroidApp);
        LiveFavoriteProvider.getInstance().release();

        MyTvOnlineApp application = (MyTvOnlineApp) context.getApplicationContext();
        LivePlayer livePlayer = application.getLivePlayer();

        if (livePlayer != null)
        {
            livePlayer.requestStopPlayback(true);
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        // Same flag handling as the Activity overload: only the entry matching this package is
        // checked, and that entry ends the loop.
        for (ActivityManager.RunningAppProcessInfo p : processes)
        {
            if (!p.processName.equals(context.getPackageName()))
            {
                continue;
            }

            if (p.flags != 2 && p.flags != 4)
            {
                activityManager.forceStopPackage(p.processName);
            }
            else if (p.flags == 4)
            {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_HOME);
                List<ResolveInfo> launcherApps = context.getPackageManager().queryIntentActivities(mainIntent, 0);

                boolean isLauncher = false;
                for (ResolveInfo launcherApp : launcherApps)
                {
                    if (p.processName.equals(launcherApp.activityInfo.applicationInfo.packageName))
                    {
                        isLauncher = true;
                        break;
                    }
                }

                if (isLauncher == false)
                {
                    activityManager.forceStopPackage(p.processName);
                }

                return;
            }

            break;
        }
    }
}
