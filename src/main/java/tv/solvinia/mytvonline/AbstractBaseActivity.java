/*
 * Shared base for the app's activities that applies the chosen UI language, runs the activation
 * check and opens live TV, and manages dialogs and keys. attachBaseContext wraps the context with
 * the saved language, and onRestart recreates the activity when the resource locale no longer
 * matches it. onStart launches LiveActivity once activation is confirmed, and onStop resets
 * activation when the top activity is not one of the app's own. onStop also switches away from an
 * adult channel outside the listed app states. One warning dialog and one PIN dialog are tracked
 * per activity, while a static toast is shared by every activity.
 */
package tv.solvinia.mytvonline;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.manager.SupportRequestManagerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.mytvonline.activate.ActivateManager;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.setting.LocaleHelper;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

abstract class AbstractBaseActivity extends FragmentActivity {
    private OneButtonDialog mWarningDialog;
    private PinDialogFragment mPinDialog;
    /**
     * Static so that a blocked-record toast raised from any activity cancels the previous one
     * instead of stacking.
     */
    private static Toast mToast;

    /**
     * Wrapping happens before resources are loaded, so every string and layout of the activity is
     * resolved in the saved language rather than the system one.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.getInstance().wrapBaseContext(
                newBase, LocaleHelper.getInstance().getCurrentLanguage(newBase)));
    }

    /**
     * Detects a language change made while the activity was stopped. Locales are compared by
     * toString, so "de" and "de_DE" count as different; any mismatch triggers recreate(), which
     * runs attachBaseContext again with the new language. On API 24 and above the first entry of
     * the locale list is used.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        final Locale expectingLocale = LocaleHelper.Languages.getLocale(
                LocaleHelper.getInstance().getCurrentLanguage(this));
        Locale currentLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? getResources().getConfiguration().getLocales().get(0)
                : getResources().getConfiguration().locale;
        String extentingLang = expectingLocale.toString();
        String currentLang = currentLocale.toString();
        if (!extentingLang.equals(currentLang)) {
            Log.d(AbstractBaseActivity.class.getSimpleName(), "onRestart current: "
                    + currentLocale + " / expected: " + expectingLocale + " do activity recreate");
            recreate();
        }
    }

    /**
     * The activation check runs only when the TV service binder exists and activation has not been
     * checked yet; a positive checkActivate() opens live TV. Without a binder the check is only
     * logged and is not retried here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Clog.r(AbstractBaseActivity.class.getSimpleName(), "onStart - isActivateChecked: "
                + ActivateManager.getInstance().isActivateChecked());
        if (MOLTvManager.getInstance().existTVServiceBinder()) {
            if (!ActivateManager.getInstance().isActivateChecked()) {
                if (ActivateManager.getInstance().checkActivate()) {
                    startLive();
                }
            }
        } else {
            Clog.r(AbstractBaseActivity.class.getSimpleName(),
                    "onStart - tv service not ready");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissPinDialog();
    }

    /**
     * Resetting activation when another app's activity is on top makes the next onStart run the
     * activation check again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (!isMolActivityTop()) {
            ActivateManager.getInstance().resetActivate();
        }
        if (needStopAdult()) {
            Clog.r(AbstractBaseActivity.class.getSimpleName(),
                    "onStop - stop adult channel");
            LiveManager.getInstance().changeServiceType(
                    LiveManager.getInstance().getServiceType(), null, null);
        }
    }

    /**
     * True only when the TV service binder exists, the app state is not one of the four listed
     * states, and the current channel is non-null and marked adult. Without a binder it returns
     * false.
     */
    public static boolean needStopAdult() {
        boolean needStopAdult = false;
        if (MOLTvManager.getInstance().existTVServiceBinder()) {
            int appState = MOLTvManager.getInstance().getAppState();
            switch (appState) {
                case TAppState.STATE_Normal:
                case TAppState.STATE_SvcList:
                case TAppState.STATE_Epg:
                case TAppState.STATE_OTT_Setting:
                    break;
                default:
                    if (LiveManager.getInstance().getChannelInfo() != null &&
                            LiveManager.getInstance().getChannelInfo().isAdult()) {
                        needStopAdult = true;
                    }
                    break;
            }
        }
        return needStopAdult;
    }

    /**
     * The four media keys listed in isMustHandledBecauseVlc are consumed here and never reach
     * views or fragments.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isMustHandledBecauseVlc(event.getKeyCode())) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Matches on the top activity's class name containing the package string, not on its package
     * name; an empty or incomplete task list counts as not on top.
     */
    private boolean isMolActivityTop() {
        final String MOL_PACKAGE = "tv.solvinia.mytvonline";

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
        if (runningTasks != null && !runningTasks.isEmpty()
                && runningTasks.get(0) != null && runningTasks.get(0).topActivity != null) {
            String packageName =  runningTasks.get(0).topActivity.getClassName();
            return packageName.contains(MOL_PACKAGE);
        }
        return false;
    }

    /**
     * Returns the first non-excluded fragment in the manager's list, whether or not it is visible
     * or resumed, or null when none remain.
     */
    protected Fragment getFragmentTop() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        for (Fragment fr : fragments) {
            if (!isFragmentToExclude(fr)) {
                return fr;
            }
        }
        return null;
    }

    /**
     * Same scan as getFragmentTop, but it also skips null, hidden and non-resumed fragments; it
     * returns null when the list is empty or nothing qualifies.
     */
    public Fragment getResumedFragmentTop() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        Fragment resumedFragmentTop = null;
        if (!fragments.isEmpty()) {
            for (Fragment fr : fragments) {
                if (fr != null && fr.isVisible() && fr.isResumed() && !isFragmentToExclude(fr)) {
                    resumedFragmentTop = fr;
                    break;
                }
            }
        }
        return resumedFragmentTop;
    }

    public ArrayList<Fragment> getResumedFragments() {
        ArrayList<Fragment> resumedFragments = new ArrayList<>();
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (!fragments.isEmpty()) {
            for (Fragment fr : fragments) {
                if (fr != null && fr.isVisible() && fr.isResumed() && !isFragmentToExclude(fr)) {
                    resumedFragments.add(fr);
                }
            }
        }
        return resumedFragments;
    }

    /**
     * Glide adds SupportRequestManagerFragment as a headless fragment to track lifecycles, so it
     * must never be treated as a screen fragment.
     */
    private static boolean isFragmentToExclude(Fragment fr) {
        if (fr instanceof SupportRequestManagerFragment) {
            return true;
        }
        return false;
    }

    public static void showRecordBlockedToast(Context context) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, R.string.msg_dvb_record_blocked, Toast.LENGTH_LONG);
        mToast.show();
    }

    public void showRecordWarningDialog() {
        String msg = getString(R.string.pvr_now_recording);
        showWarningDialog(msg);
    }

    public void showRecordErrorDialog() {
        String msg = getString(R.string.pvr_recording_error);
        showWarningDialog(msg);
    }

    /**
     * Any previous warning dialog is dismissed first, so at most one tracked warning dialog is
     * shown at a time.
     */
    public void showWarningDialog(String message) {
        if (mWarningDialog != null) {
            mWarningDialog.dismiss();
        }
        DialogUtils dialogUtils = new DialogUtils();
        mWarningDialog = dialogUtils.showWarningDialog(this, message);
    }

    public void dismissWarningDialog() {
        if (mWarningDialog != null) {
            mWarningDialog.dismiss();
            mWarningDialog = null;
        }
    }

    public boolean isPinDialogResumed() {
        return mPinDialog != null && mPinDialog.isResumed();
    }

    /**
     * The reference is kept after dismissal, so isPinDialogResumed depends on isResumed() to
     * report it as gone.
     */
    public void dismissPinDialog() {
        if (mPinDialog != null) {
            mPinDialog.dismiss();
        }
    }

    /**
     * An existing PIN dialog is dismissed only while resumed, and the new dialog always replaces
     * the tracked reference.
     */
    public void showPinDialog(View blurView,
                              PinDialogFragment.OnPinDismissListener onPinDismissListener,
                              PinDialogFragment.OnKeyListener onKeyListener,
                              PinDialogFragment.PinType pinType) {

        if (isPinDialogResumed()) {
            dismissPinDialog();
        }

        DialogUtils dialogUtils = new DialogUtils();
        mPinDialog = dialogUtils.showPinDialog(this, blurView, onPinDismissListener, onKeyListener,
                pinType);
    }

    /**
     * Uses the window's decor view as the view to blur behind the dialog.
     */
    public void showPinChangeDialog(PinDialogFragment.PinType pinType) {
        if (isPinDialogResumed()) {
            dismissPinDialog();
        }

        DialogUtils dialogUtils = new DialogUtils();
        mPinDialog = dialogUtils.showPinChangeDialog(this, getWindow().getDecorView(), pinType);
    }

    public static boolean isMustHandledBecauseVlc(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return true;
            default:
                return false;
        }
    }

    /**
     * NEW_TASK combined with CLEAR_TASK clears the existing task, so LiveActivity starts as its
     * only activity.
     */
    private void startLive() {
        Intent intent = new Intent(this, LiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
