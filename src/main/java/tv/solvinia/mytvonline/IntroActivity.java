/*
 * Entry screen that compares this app's version code with that of the tv.solvinia.service.real
 * package, then either opens LiveActivity or asks the user to upgrade. onCreate sets the layout
 * and a system property, then runs checkSystemService. That method ends either in
 * startLiveActivity or in showSwUpdateDialog, and the dialog's button leads on to
 * startSolviniaUpgradeApp. startLiveActivity and startSolviniaUpgradeApp each finish this
 * activity.
 */
package tv.solvinia.mytvonline;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import tv.solvinia.mytvonline.common.constant.SolviniaConfig;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.real.R;

public class IntroActivity extends FragmentActivity
{
    private static final String TAG = "IntroActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Clog.d(TAG, "onCreate - intent: " + getIntent());

        setContentView(R.layout.activity_intro);

        // Set before the version check, so it is issued on every launch whichever path follows.
        SysPropertyUtils.setDiagMvtCommand("end");

        // Runs synchronously inside onCreate, so on a version match LiveActivity is started and
        // this activity finishes before it is ever resumed.
        checkSystemService();
    }

    @Override
    protected void onStart()
    {
        Clog.r(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        Clog.r(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Clog.r(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Clog.r(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Clog.r(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Clog.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    public void startLiveActivity()
    {
        Clog.r(TAG, "startLiveActivity");

        Intent intent = new Intent(this, LiveActivity.class);
        startActivity(intent);
        // Finishing removes the intro screen, so Back from LiveActivity does not return here.
        finish();
    }

    private void checkSystemService()
    {
        // The do-while(false) runs once; it lets the mismatch case break out and skip
        // startLiveActivity, while an exception falls through to startLiveActivity instead.
        do
        {
            try
            {
                PackageManager pm = getPackageManager();

                PackageInfo molPackageInfo = pm.getPackageInfo(getPackageName(), 0);
                // If this package is not installed, getPackageInfo throws NameNotFoundException;
                // the catch below only prints it, and the app still opens LiveActivity.
                PackageInfo sysServicePackageInfo = pm.getPackageInfo("tv.solvinia.service.real", 0);

                // Integer division drops the last two digits, so only the higher part must match:
                // 10234 and 10299 both give 102 and pass, while 10234 and 10334 give 102 and 103
                // and show the update dialog.
                int molCheckVerCode = molPackageInfo.versionCode / 100;
                int sysCheckVerCode = sysServicePackageInfo.versionCode / 100;

                Clog.r(TAG, "checkSystemService molCheckVerCode = " + molCheckVerCode);
                Clog.r(TAG, "checkSystemService sysCheckVerCode = " + sysCheckVerCode);

                if (molCheckVerCode != sysCheckVerCode)
                {
                    showSwUpdateDialog();
                    break;
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            startLiveActivity();

        } while (false);
    }

    private void startSolviniaUpgradeApp()
    {
        // The upgrade package depends on whether SolviniaConfig reports a GTV build.
        String upgradePkgName = SolviniaConfig.isGtv() ? "tv.solvinia.gtv.upgrade" : "tv.solvinia.real.upgrade";

        // Null when the package is missing or has no leanback launcher activity; that case is only
        // logged.
        Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(upgradePkgName);
        if (intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
        {
            Clog.r(TAG, "startSolviniaUpgradeApp - no launch intent for " + upgradePkgName);
        }
        // Finishes whether or not the upgrade app could be launched, so a missing launch intent
        // closes this screen without opening anything.
        finish();
    }

    public void showSwUpdateDialog()
    {
        Clog.r(TAG, "showSwUpdateDialog");
        String title = getString(R.string.warning);
        String message = getString(R.string.software_update_message);
        String okText = getString(R.string.ok);

        // The listener ignores buttonType, so any button event from this dialog starts the upgrade
        // path.
        OneButtonDialog okDialog = new OneButtonDialog(title, message, null, okText, new CommonDialog.IButtonEventListener()
        {
            @Override
            public void onButtonClicked(int buttonType)
            {
                startSolviniaUpgradeApp();
            }
        });
        // Shown through the support fragment manager, so the dialog belongs to this
        // FragmentActivity.
        okDialog.showDialog(getSupportFragmentManager(), "OneButtonDialog", IntroActivity.this);

    }
}
