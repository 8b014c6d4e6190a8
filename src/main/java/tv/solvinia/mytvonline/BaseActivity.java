/*
 * Extends the shared base activity by reporting to the live manager which app state applies when
 * an activity stops. getOnStopAppState looks at the top running task to tell whether the app
 * stayed in front, the home launcher came up, or another app took over.
 */
package tv.solvinia.mytvonline;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public abstract class BaseActivity extends AbstractBaseActivity {

    /**
     * The state is reported before super.onStop(), whose adult-channel check reads the TV
     * manager's app state. It is reported only when the binder exists and the state is not the -1
     * same-app marker.
     */
    @Override
    protected void onStop() {
        int onStopAppState = getOnStopAppState();
        Clog.r(BaseActivity.class.getSimpleName(),
                "onStop - getOnStopAppState " + onStopAppState);
        if (MOLTvManager.getInstance().existTVServiceBinder()) {
            if(onStopAppState >= 0) {
                LiveManager.getInstance().changeAppState(onStopAppState);
            }
        }
        super.onStop();
    }

    /**
     * Returns -1 when the top task belongs to this app, STATE_Launcher when its package matches
     * the default home activity, and STATE_AndroidApp otherwise, including when the task list is
     * empty or has no top activity.
     */
    private int getOnStopAppState() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo != null) {
                String topPackageName  = componentInfo.getPackageName();
                if (TextUtils.equals(topPackageName, getPackageName())) {
                    // same app
                    return -1;
                }

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                ResolveInfo resolveInfo = getPackageManager().resolveActivity(
                        intent, PackageManager.MATCH_DEFAULT_ONLY);
                String toppestPackageName = resolveInfo.activityInfo.packageName;

                if (TextUtils.equals(toppestPackageName, topPackageName)) {
                    return TAppState.STATE_Launcher;
                }
            }
        }
        return TAppState.STATE_AndroidApp;
    }

    /**
     * Static pass-through so that code outside this package can reach the package-private base
     * class's key check.
     */
    public static boolean isMustHandledBecauseVlc(int keyCode) {
        return AbstractBaseActivity.isMustHandledBecauseVlc(keyCode);
    }

}
