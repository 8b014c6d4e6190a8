/*
 * Static broadcast receiver that routes four actions. On boot completion it starts IntroActivity
 * in a new task, but only when the stored start-on-boot preference is exactly "on". On
 * "fserver_restart" it kills the app process through MyTvOnlineApp. For the two alarm actions it
 * forwards the broadcast's extras to MolService under the same action name. Any other action is
 * ignored.
 */
package tv.solvinia.mytvonline.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.solvinia.mytvonline.IntroActivity;
import tv.solvinia.mytvonline.MolService;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;

public class MOLStaticReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Clog.r("MOLStaticReceiver","onReceive action = " + action);
        switch (action){
            case Intent.ACTION_BOOT_COMPLETED:
                // The preference defaults to "off" when unset, so launching on boot is opt-in, and
                // any stored value other than "on" counts as off.
                String startOnBoot =
                        PrefManager.getInstance().getString("pref_settings_start_on_boot", "off");
                boolean startBoot = startOnBoot.equals("on");
                Clog.r("MOLStaticReceiver","onReceive startOnBoot:"+ startBoot);
                if(startBoot) {
                    Intent bootIntent = new Intent(context, IntroActivity.class);
                    // A receiver's Context is not an Activity, so Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from here.
                    bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(bootIntent);
                }
                break;

            case "fserver_restart":
                MyTvOnlineApp.killSelf(context);
                break;

            case "ACTION_ALARM_FIRE":
                Intent intent1 = new Intent(context, MolService.class);
                // The action name is kept on the service intent and all extras are copied, so
                // MolService gets the same payload and can tell the two alarm kinds apart.
                intent1.setAction("ACTION_ALARM_FIRE");
                intent1.putExtras(intent.getExtras());
                context.startService(intent1);
                break;

            case "ACTION_ALARM_GOTO_LIVE":
                Intent intent2 = new Intent(context, MolService.class);
                intent2.setAction("ACTION_ALARM_GOTO_LIVE");
                intent2.putExtras(intent.getExtras());
                context.startService(intent2);
                break;

            default:
                break;
        }

    }
}
