/*
 * Static helpers for the app's screens and a few device and resource checks. Much of the class
 * builds an explicit Intent with string-keyed extras and starts one of the app's activities. Some
 * of these use startActivityForResult so the calling fragment or activity receives the result.
 * Several playback launches hand the VOD item, season and episode list to ContentsPlaybackActivity
 * through VodManager.setVodEpisodeData4Player instead of as extras, so that shared state is
 * replaced by each launch that calls it. The rest covers a single shared toast, complaint
 * reporting through MOLTvManager, server-name and version checks, portal URL scheme normalising,
 * installer-mode wallpaper and logo, and rendering vector resources into bitmaps.
 */
package tv.solvinia.mytvonline.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.ScheduleActivity;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.exoplayer.ContentsPlaybackActivity;
import tv.solvinia.mytvonline.filemanager.FileManagerActivity;
import tv.solvinia.mytvonline.installer.InstallerManager;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.RecentVodPendingItem;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.rec.RecordingsBrowseActivity;
import tv.solvinia.mytvonline.register.ConnectionsActivity;
import tv.solvinia.mytvonline.register.ConnectionsServerActivity;
import tv.solvinia.mytvonline.register.EditLiveGroupActivity;
import tv.solvinia.mytvonline.register.dvb.ConnectionsDvbActivity;
import tv.solvinia.mytvonline.setting.SettingsActivity;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftActivity;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.vod.VodDetailsActivity;
import tv.solvinia.mytvonline.vod.VodListActivity;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.VodSearchActivity;
import tv.solvinia.mytvonline.vod.VodSeasonActivity;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodItemBase;

public class MolUtils {

    /**
     * The one toast this class keeps across calls; showToastInternal cancels it before replacing
     * it, so a new message replaces any still on screen instead of queuing behind it.
     */
    private static Toast mToast;

    public static void showToast(Context context, String message, int toastLength) {
        showToastInternal(context, message, toastLength);
    }

    public static void showToast(Context context, int msgStringId, int toastLength) {
        showToastInternal(context, msgStringId, toastLength);
    }

    /**
     * Both showToast overloads pass their message as Object so a single path handles both cases,
     * and getToast picks the matching Toast.makeText overload by runtime type.
     */
    private static void showToastInternal(Context context, Object message, int toastLength) {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = getToast(context, message, toastLength);
        mToast.show();
    }

    private static Toast getToast(Context context, Object message, int toastLength) {
        // A String is shown as literal text, while an Integer is treated as a string resource id,
        // as passed by the int overload of showToast.
        if (message instanceof String) {
            return Toast.makeText(context, (String) message, toastLength);
        } else if (message instanceof Integer) {
            return Toast.makeText(context, (Integer) message, toastLength);
        }

        return null;
    }

    public static void startLiveActivity(Context context, int serviceSourceType) {
        Intent intent = new Intent(context, LiveActivity.class);
        // The service type is changed on the LiveManager singleton before startActivity, so the
        // change is already in place when LiveActivity comes up.
        LiveManager.getInstance().changeServiceType(serviceSourceType, null, null);
        // CLEAR_TOP finishes the activities above an existing LiveActivity in the task instead of
        // stacking another copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startRecordingPlayback(Fragment fragment, String filePath) {
        List<String> playlistFile = new ArrayList<>();
        playlistFile.add(filePath);
        // The player's title is the file name alone, so a path ending in /rec/news.ts is shown as
        // news.ts, while the full path is sent as the play URL.
        String title = new File(filePath).getName();
        startActivityResultForFragment(fragment, title, filePath, 5);
    }

    public static void startActivityResultForFragment(Fragment fragment, String title, String vodUrl,
            int vodType) {
        // A fragment that is not attached has no context, and the launch is then skipped without
        // any message.
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ContentsPlaybackActivity.class);
        intent.putExtra("param_title", title);
        intent.putExtra("param_play_url", vodUrl);
        intent.putExtra("param_play_type", vodType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // All three overloads use request code 924, so the calling fragment's onActivityResult can
        // recognise a return from the player by that code.
        fragment.startActivityForResult(intent, 924);
    }

    public static void startActivityResultForFragment(Fragment fragment, String title, String vodUrl,
            int vodType, VodGroup vodGroup, int groupType, VodItemBase vodItem, boolean isTvSeries,
            int qualityType) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ContentsPlaybackActivity.class);
        intent.putExtra("param_title", title);
        intent.putExtra("param_play_url", vodUrl);
        intent.putExtra("param_play_type", vodType);
        intent.putExtra("param_vod_group", vodGroup);
        // The VOD item reaches the player through VodManager's shared state rather than as an
        // extra, and season and playlist are cleared to null there.
        VodManager.get().setVodEpisodeData4Player(vodItem, null, null);
        intent.putExtra("param_is_tvseries", isTvSeries);
        intent.putExtra("param_vod_list_group_type", groupType);
        intent.putExtra("param_quality_type", qualityType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        fragment.startActivityForResult(intent, 924);
    }

    public static void startActivityResultForFragment(Fragment fragment, String title, String vodUrl,
            int vodType, VodGroup vodGroup, int groupType, VodItemBase vodItem, boolean isTvSeries,
            VodItemBase seasonItem, int playlistIdx, ArrayList<VodItemBase> playLists,
            int qualityType) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ContentsPlaybackActivity.class);
        intent.putExtra("param_title", title);
        intent.putExtra("param_play_url", vodUrl);
        intent.putExtra("param_play_type", vodType);
        intent.putExtra("param_vod_group", vodGroup);
        intent.putExtra("param_is_tvseries", isTvSeries);
        intent.putExtra("param_vod_list_group_type", groupType);
        intent.putExtra("param_quality_type", qualityType);

        // The playlist index is sent only with a non-empty playlist; with a null or empty list
        // VodManager gets null, so the player has the item and season but no episode list.
        if (playLists != null && playLists.size() > 0) {
            intent.putExtra("param_playlist_index", playlistIdx);
            VodManager.get().setVodEpisodeData4Player(vodItem, seasonItem, playLists);
        } else {
            VodManager.get().setVodEpisodeData4Player(vodItem, seasonItem, null);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        fragment.startActivityForResult(intent, 924);
    }

    public static void startVodListActivity(Context context, boolean isTvSeries) {
        Intent intent = new Intent(context, VodListActivity.class);
        intent.putExtra("param_is_tvseries", isTvSeries);
        context.startActivity(intent);
    }

    public static void startVodListActivity(Context context, RecentVodPendingItem pendingItem) {
        Intent intent = new Intent(context, VodListActivity.class);
        // The pending item travels under its own extra key instead of the tvseries and group
        // extras the other overloads send.
        intent.putExtra("solvinia.intent.extra.EXTRA_RECENT_VOD_PENDING_ITEM", pendingItem);
        context.startActivity(intent);
    }

    public static void startVodListActivity(Context context, boolean isTvSeries, boolean backKey) {

        Intent intent = new Intent(context, VodListActivity.class);
        intent.putExtra("param_is_tvseries", isTvSeries);
        intent.putExtra("param_ignore_live_vod_up_key", backKey);
        context.startActivity(intent);
    }

    public static void startVodSearchAtivity(
            Fragment fragment, VodGroup vodGroup, int groupeType, boolean isTvSeries, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), VodSearchActivity.class);
        intent.putExtra("param_group", vodGroup);
        intent.putExtra("param_is_tvseries", isTvSeries);
        intent.putExtra("param_vod_list_group_type", groupeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startVodDetailActivity(Fragment fragment, VodGroup vodGroup, int groupType,
            VodItemBase vodItem, boolean isTvSeries, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), VodDetailsActivity.class);
        intent.putExtra("param_group", vodGroup);
        intent.putExtra("param_vod_list_group_type", groupType);
        intent.putExtra("param_vod", vodItem);
        intent.putExtra("param_is_tvseries", isTvSeries);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startVodDetailActivityFromRecent(
            Context context, RecentVodPendingItem pendingItem) {
        Intent intent = new Intent(context, VodDetailsActivity.class);
        intent.putExtra("solvinia.intent.extra.EXTRA_RECENT_VOD_PENDING_ITEM", pendingItem);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Started from a plain context with no result, unlike the detail screen, which reports back to
     * the calling fragment.
     */
    public static void startVodSeasonActivity(Context context, VodGroup vodGroup, int groupType,
            VodItemBase vodItem, boolean isTvSeries) {
        Intent intent = new Intent(context, VodSeasonActivity.class);
        intent.putExtra("param_group", vodGroup);
        intent.putExtra("param_vod_list_group_type", groupType);
        intent.putExtra("param_vod", vodItem);
        intent.putExtra("param_is_tvseries", isTvSeries);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void startVodSearchByActor(
            Context context, String queryValue, boolean isTvSeries) {
        // Plain name search: an empty TMDB id and a cast id of -1 fill the extras that the longer
        // overload always sets.
        startVodSearchByActor(context, queryValue, "", -1, isTvSeries);
    }

    public static void startVodSearchByActor(
            Context context, String queryValue, String tmdbId, int castId, boolean isTvSeries) {
        Intent intent = new Intent(context, VodSearchActivity.class);
        intent.putExtra("param_is_tvseries", isTvSeries);
        intent.putExtra("param_reserved_query", queryValue);
        intent.putExtra("param_reserved_tmdb_id", tmdbId);
        intent.putExtra("param_reserved_cast_id", castId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void startVodPlayerActivity(Context context, String title, String vodUrl,
            int vodType, VodGroup vodGroup, int groupType, VodItemBase vodItem, boolean isTvSeries) {
        Intent intent = new Intent(context, ContentsPlaybackActivity.class);
        intent.putExtra("param_title", title);
        intent.putExtra("param_play_url", vodUrl);
        intent.putExtra("param_play_type", vodType);
        intent.putExtra("param_vod_group", vodGroup);
        // Season and playlist are cleared in VodManager so episode data left by an earlier launch
        // is replaced.
        VodManager.get().setVodEpisodeData4Player(vodItem, null, null);
        intent.putExtra("param_is_tvseries", isTvSeries);
        intent.putExtra("param_vod_list_group_type", groupType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * This overload does not touch VodManager, so any episode data a previous launch stored there
     * is left as it was.
     */
    public static void startVodPlayerActivity(Context context, String title, String vodUrl,
            int vodType) {
        Intent intent = new Intent(context, ContentsPlaybackActivity.class);
        intent.putExtra("param_title", title);
        intent.putExtra("param_play_url", vodUrl);
        intent.putExtra("param_play_type", vodType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void startVodPlayerActivity(Context context, String title, String vodUrl,
            int vodType, Epg recommendEpg, ArrayList<Epg> recordList) {
        Intent intent = new Intent(context, ContentsPlaybackActivity.class);
        intent.putExtra("param_title", title);
        intent.putExtra("param_play_url", vodUrl);
        intent.putExtra("param_play_type", vodType);

        if (recommendEpg != null) {
            intent.putExtra("param_epg_info", recommendEpg);
        }

        // With a non-empty recording list, playback starts at index 0 and the Epg list is handed
        // to the player through VodManager; otherwise VodManager's episode data is cleared.
        if (recordList != null && recordList.size() > 0) {
            intent.putExtra("param_playlist_index", 0);
            VodManager.get().setVodEpisodeData4Player(null, null, recordList);
        } else {
            VodManager.get().setVodEpisodeData4Player(null, null, null);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void startConnectionsActivity(Context context) {
        Intent intent = new Intent(context, ConnectionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void startConnectionsServerActivity(
            Activity activity, int reqCode, MolServerInfo molServerInfo, String actionType) {
        Intent intent = new Intent(activity, ConnectionsServerActivity.class);
        // The server info is optional; without it only the action type is sent, and the result
        // comes back to the activity under reqCode.
        if (molServerInfo != null) {
            intent.putExtra("param_mol_server_info", molServerInfo);
        }

        intent.putExtra("param_mol_server_type", actionType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * Sends the DVB request mode together with optional server info, and the result returns to the
     * calling activity under reqCode.
     */
    public static void startConnectionsDvbActivity(
            Activity activity, int reqCode, int type, MolServerInfo molServerInfo) {
        Intent intent = new Intent(activity, ConnectionsDvbActivity.class);
        if (molServerInfo != null) {
            intent.putExtra("param_mol_server_info", molServerInfo);
        }

        intent.putExtra("param_dvb_data_req_mode", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void startSettingsActivity(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void startRecordingsActivity(Context context) {
        Intent intent = new Intent(context, RecordingsBrowseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void startScheduleActivity(Context context) {
        Intent intent = new Intent(context, ScheduleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void startEditLiveGroupActivity(Activity activity, int reqCode) {
        Intent intent = new Intent(activity, EditLiveGroupActivity.class);
        // This launch uses RESET_TASK_IF_NEEDED where most launches here use REORDER_TO_FRONT.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void startFileManagerActivity(
            Activity activity, Fragment fragment, int reqCode, ArrayList<String> extensionList) {
        Intent intent = new Intent(activity, FileManagerActivity.class);
        intent.putStringArrayListExtra("extension_list", extensionList);
        // Starting through the fragment delivers the result to the fragment's onActivityResult;
        // with a null fragment the activity receives it.
        if (fragment != null) {
            fragment.startActivityForResult(intent, reqCode);
        } else {
            activity.startActivityForResult(intent, reqCode);
        }
    }

    public static int setLiveComplain(
            int connectionID,
            int sessionId,
            int realServiceCode,
            String feedback) {
        // Live complaints pass 0 as the third argument and 0 as the episode id, where
        // setVodComplain passes 1 and the real episode id; the int from MOLTvManager is returned
        // unchanged.
        return MOLTvManager.getInstance()
                .appOttSetComplain(
                        connectionID,
                        sessionId,
                        0,
                        realServiceCode,
                        0, feedback);
    }

    public static int setVodComplain(
            int connectionID, int sessionId, int realServiceCode, int episodeID, String feedback) {
        return MOLTvManager.getInstance()
                .appOttSetComplain(
                        connectionID,
                        sessionId,
                        1,
                        realServiceCode,
                        episodeID, feedback);
    }

    /**
     * Returns an int only for a String or an Integer, and 0 for anything else. For example "42"
     * gives 42, while "4x" throws NumberFormatException, which is caught and printed, leaving 0.
     * Null or a Long also gives 0, so a real 0 cannot be told apart from a failure.
     */
    public static int getConvertToInt(Object object) {
        int retID = 0;
        try {
            if (object instanceof String) {
                retID = Integer.parseInt(object.toString());
            } else if (object instanceof Integer) {
                retID = (Integer) object;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retID;
    }

    /**
     * Reports whether a different server already uses nickName, so a record may keep its own name.
     * It skips the entry whose id equals dbID and matches only an exact, case-sensitive name. A
     * null or empty nickname, or a failed hasRegisteredServers check, gives false.
     */
    public static boolean existServerNickName(int dbID, String nickName) {
        if (TextUtils.isEmpty(nickName)) {
            return false;
        }

        MOLTvManager tvManager = MOLTvManager.getInstance();
        List<MolServerInfo> molServerInfoList = tvManager.getAllMolServerInfos();
        if (!tvManager.hasRegisteredServers(molServerInfoList)) {
            return false;
        }

        for (MolServerInfo serverInfo : molServerInfoList) {
            if (serverInfo != null) {
                if (serverInfo.getName() != null
                        && dbID != serverInfo.getId()
                        && serverInfo.getName().equals(nickName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the class name of the top activity in the first task from getAppTasks, or null when
     * the service is missing, there are no tasks, or any exception is thrown while reading the
     * task info.
     */
    public static String getTopActivityName(Context context) {

        final ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            try {
                List<ActivityManager.AppTask> tasks = am.getAppTasks();
                if (tasks != null && !tasks.isEmpty()) {
                    return tasks.get(0).getTaskInfo().topActivity.getClassName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static void gotoStkTimeShiftActivity(
            Context context,
            ServiceInfo serviceInfo,
            Epg currentEpg,
            int duration,
            int startPos,
            String urlLink,
            int replayType,
            String streamInfo) {

        // Unlike the Xtc variant, the replay type, start position, duration, URL and stream info
        // all come from the caller.
        Intent intent = new Intent(context, CloudTimeshiftActivity.class);
        intent.putExtra(
                "param_type", replayType);
        intent.putExtra("service_info", serviceInfo);
        intent.putExtra("current_epg", currentEpg);
        intent.putExtra("start", startPos);
        intent.putExtra("duration", duration);
        intent.putExtra("url", urlLink);
        intent.putExtra("stream_info", streamInfo);
        // addFlags ORs into the existing flags, so the second call keeps NO_ANIMATION alongside
        // SINGLE_TOP and REORDER_TO_FRONT.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void gotoXtcTimeShiftActivity(
            Context context, ServiceInfo serviceInfo, Epg currentEpg) {
        // Starts without a start EPG; the longer overload leaves that extra out when it is null.
        gotoXtcTimeShiftActivity(context, serviceInfo, currentEpg, null);
    }

    public static void gotoXtcTimeShiftActivity(
            Context context, ServiceInfo serviceInfo, Epg epg, Epg startEpg) {
        Intent intent = new Intent(context, CloudTimeshiftActivity.class);
        // The Xtc path fixes the type at 4, whereas the Stk path takes it from replayType.
        intent.putExtra(
                "param_type", 4);
        intent.putExtra("service_info", serviceInfo);
        // Both EPG extras are optional and are left out when null, so the timeshift activity finds
        // the key missing rather than holding null.
        if (null != epg) {
            intent.putExtra("current_epg", epg);
        }

        if (null != startEpg) {
            intent.putExtra("start_epg", startEpg);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static Drawable getWallpaper(Context context) {
        Drawable drawable = null;

        // In installer mode the installer's wallpaper is tried first; if that yields null, the
        // bundled background drawable is used instead.
        if (InstallerManager.IS_INSTALLER_MODE) {
            drawable = InstallerManager.getWallpaper();
        }

        if (drawable == null) {
            drawable = context.getDrawable(R.drawable.background);
        }

        return drawable;
    }

    public static Drawable getLogo(Context context) {
        // The installer logo is used only when installer mode is on and the installer has a logo;
        // otherwise the bundled logo resource is loaded.
        return InstallerManager.IS_INSTALLER_MODE && InstallerManager.getInstance().hasLogo()
                ? InstallerManager.getLogo()
                : context.getDrawable(R.drawable.mytv_logo);
    }

    public static void rebootDevice(Context context) {
        // Only sends a broadcast with this action; any reboot is up to whatever receiver handles
        // it.
        Intent intent = new Intent("reboot_suspend_broadcast_enter");
        context.sendBroadcast(intent);
    }

    public static boolean isValidSystemServiceVersion(Context context) {
        Clog.r("MolUtils", "isValidSystemServiceVersion");

        boolean isCheckOk = false;
        try {
            PackageManager packageManager = context.getPackageManager();

            PackageInfo molPackgeInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Versions are compared after integer division by 100, so only the last two digits may
            // differ: 12345 and 12399 both give 123 and pass, while 12345 and 12401 give 123 and
            // 124 and fail.
            int molCheckVerCode = molPackgeInfo.versionCode / 100;

            // If the service package is not installed, getPackageInfo throws
            // NameNotFoundException, which the catch below absorbs, so the method returns false.
            PackageInfo sysPackgeInfo = packageManager.getPackageInfo("tv.solvinia.service.real", 0);
            int sysCheckVerCode = sysPackgeInfo.versionCode / 100;

            Clog.r(
                    "MolUtils",
                    "isValidSystemServiceVersion"
                            + " - molCheckVerCode = "
                            + molCheckVerCode
                            + ", sysCheckVerCode = "
                            + sysCheckVerCode);

            if (molCheckVerCode == sysCheckVerCode) {
                isCheckOk = true;
            }
        } catch (Exception e) {
            Clog.e("MolUtils", "isValidSystemServiceVersion - Exception!!!");
            e.printStackTrace();
        }

        return isCheckOk;
    }

    public static String checkPortalUrlScheme(String portalUrl) {
        if (TextUtils.isEmpty(portalUrl)) {
            return portalUrl;
        }

        String lowerCaseUrl = portalUrl.toLowerCase();
        // The https check must come first, since every https URL also starts with http;
        // substring(5) keeps the caller's text after the five scheme letters.
        if (lowerCaseUrl.startsWith("https")) {
            return "https" + portalUrl.substring(5);
        } else if (lowerCaseUrl.startsWith("http")) {
            return "http" + portalUrl.substring(4);
        } else {
            return "http://" + portalUrl;
        }
    }

    /**
     * Launches the software update app after the given delay.
     *
     * @param context   context used to look up and start the update app
     * @param delaytime delay in milliseconds
     */
    public static void startSwUpdateActivity(Context context, int delaytime) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the lookup and launch run there after delaytime milliseconds.
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent intent =
                                        context
                                                .getPackageManager()
                                                .getLaunchIntentForPackage("com.firmware.swupdate");
                                // getLaunchIntentForPackage returns null when the update package
                                // is missing or has no launcher entry, and then nothing is
                                // started.
                                if (intent != null) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    try {
                                        context.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        },
                        delaytime);
    }

    public static void drawVectorToBitmapDrawable(ImageView dstView, int vectorResId) {
        Drawable oldDrawable = dstView.getDrawable();
        // The previous bitmap is recycled before the new one is set, so it must not be shared with
        // any other view or drawable, since a recycled bitmap can no longer be drawn.
        if (oldDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) oldDrawable).getBitmap();
            bitmap.recycle();
        }

        Drawable drawable = vectorToBitmapDrawable(dstView.getContext(), vectorResId);
        dstView.setImageDrawable(drawable);
    }

    // 01. vector drawable -> bitmap drawable
    private static Drawable vectorToBitmapDrawable(Context context, int vectorDrawableId) {
        // Wraps the rendered bitmap with the context's resources so its density follows that
        // context.
        Bitmap bitmap = vectorToBitmap(context, vectorDrawableId);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // 02. vector drawable -> bitmap
    public static Bitmap vectorToBitmap(Context context, int vectorDrawableId) {
        // The bitmap takes the drawable's intrinsic width and height at ARGB_8888, four bytes per
        // pixel, so a 48 by 48 vector takes 48 × 48 × 4 = 9216 bytes.
        Drawable vectorDrawable =
                AppCompatDrawableManager.get().getDrawable(context, vectorDrawableId);
        final Bitmap bitmap =
                Bitmap.createBitmap(
                        vectorDrawable.getIntrinsicWidth(),
                        vectorDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the whole canvas makes the vector fill the bitmap exactly instead
        // of drawing at whatever bounds it already had.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);

        return bitmap;
    }

    /**
     * Logs the milliseconds since startTime, which must come from System.currentTimeMillis for the
     * difference to mean anything; TAG goes into the message while the log tag stays MolUtils.
     */
    public static void printElapsedTime(String TAG, long startTime) {
        long systemTime = System.currentTimeMillis();

        Clog.d("MolUtils", TAG + " " + "ElapsedTime: " + (systemTime - startTime) + "ms");
    }

    public static void startMarket4Audio(Context context) {
        final String PACKAGE_NAME = "com.market.dvb.dvbmarket";

        // The launch intent comes from the package manager, and the extra carries a second package
        // name to the app it opens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
        intent.putExtra("key_download_package", "com.audio.xyz.audiooptimizer");
        context.startActivity(intent);
    }
}
