/*
 * Static helpers for the connection screens: per-server playlist paths keyed by a database id,
 * user-facing text for connection error codes, and copying of local playlist files into each
 * server's directory. Every path helper treats id -1 as no server and returns null.
 * updatePlaylistFile builds on getPlaylistSaveDir, getPlaylistSavePath and getPlaylistVodSavePath,
 * while getConnectErrMsg formats string resources and, for one code, reads the MAC address through
 * MOLTvManager.
 */
package tv.solvinia.mytvonline.register;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.FileUtils;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class ConnectionsConstant {

    public static String getPlaylistSaveDir(int dbId) {
        if (dbId == -1) {
            return null;
        }
        try {
            String saveDir = BaseDataPath.get().getPlaylistSaveDir();
            // The stored directory string is used as a format pattern with dbId as its only
            // argument; a pattern ending in "/%d", for instance, gives ".../5" for id 5. Any
            // exception while reading or formatting it is printed and yields null.
            return String.format(saveDir, dbId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getConnectErrMsg(Context context, int errCode) {
        if (context == null) {
            return null;
        }
        int errStrId = -1;
        String errMsg = null;
        Resources res = context.getResources();
        // Most codes select a string resource that is formatted with the code itself, so 8 gives
        // connect_err_req_login filled with 8; the cases that return directly pass fixed code
        // labels instead. Unlisted codes outside 400 to 599, such as 1 or 14, leave errStrId at -1
        // and return null.
        switch (errCode) {
            case 0:
                errStrId = R.string.connect_err_exception;
                break;
            case 2:
                errStrId = R.string.connect_err_server_info;
                break;
            case 3:
                errStrId = R.string.connect_err_server_url;
                break;
            case 4:
                errStrId = R.string.connect_err_save_file;
                break;
            case 5:
                errStrId = R.string.connect_err_register_db;
                break;
            case 6:
                errStrId = R.string.connect_err_session_missmatch;
                break;
            case 7:
                return res.getString(R.string.connect_err_portal_connect_new, "7");
            case 8:
                errStrId = R.string.connect_err_req_login;
                break;
            case 9:
                errStrId = R.string.connect_err_status_server_connect;
                break;
            case 10:
                errStrId = R.string.connect_err_playlist_scan;
                break;
            case 11:
                errStrId = R.string.connect_err_playlist_download;
                break;
            case 12:
                errStrId = R.string.connect_err_playlist_timeout;
                break;
            case 13:
                // server list is full
                int maxCount = 10;
                // Reuses the database registration message, filled with 13, and adds a second line
                // that states the limit of 10 servers.
                String msg1 = res.getString(R.string.connect_err_register_db, errCode);
                String msg2 = res.getString(R.string.connections_server_limited, maxCount);
                return msg1 + "\n" + msg2;
            case 21:
                errStrId = R.string.connect_err_dvb_t2_scan;
                break;
            case 22:
                errStrId = R.string.connect_err_dvb_t2_lamedb_download;
                break;
            case 23:
                errStrId = R.string.connect_err_dvb_t2_lamedb_set;
                break;
            case 24:
                errStrId = R.string.connect_err_dvb_t2_connect;
                break;
            case 25:
                errStrId = R.string.connect_err_dvb_t2_connected_info;
                break;
            case 26:
                errStrId = R.string.connect_err_dvb_t2_empty;
                break;
            case 100:
                return  res.getString(R.string.connect_err_portal_connect_timeout, "7-3");
            case 101:
                // This message also embeds the device MAC address, read when the message is built.
                String macAddr = MOLTvManager.getInstance().getMacAddress();
                return res.getString(R.string.connect_err_portal_connect_stk_block, macAddr, "7-S1");
            case 102:
                return res.getString(R.string.connect_err_portal_connect_xtc_mismatch, "7-X1");
            case 103:
                return res.getString(R.string.connect_err_portal_connect_xtc_banned, "7-X2");
            case 104:
                return res.getString(R.string.connect_err_portal_connect_xtc_disabled, "7-X3");
            default:
                // HTTP 4xx / 5xx status codes
                if (errCode >= 400 &&
                        errCode < 500) {
                    // A status such as 404 is formatted with the number itself and the label
                    // "7-400"; 503 takes the 500 branch with "7-500".
                    return  res.getString(R.string.connect_err_portal_connect_http_400, Integer.valueOf(errCode), "7-400") ;
                } else if (errCode >= 500 &&
                        errCode < 600) {
                    return  res.getString(R.string.connect_err_portal_connect_http_500, Integer.valueOf(errCode), "7-500") ;
                }
                break;
        }

        // Reached only by codes that set errStrId or dropped out of the default branch; the
        // resource is filled with errCode as its argument.
        if (errStrId != -1) {
            errMsg = res.getString(errStrId, errCode);
        }
        return errMsg;
    }

    public static void updatePlaylistFile(MolServerInfo serverInfo) {
        Clog.r("ConnectionsConstant", "updatePlaylistFile");
        // Id -1 means no stored server, so there is no per-server directory to write into.
        if (serverInfo == null ||
                serverInfo.getId() == -1) {
            Log.e("ConnectionsConstant", "updatePlaylistFile serverInfo is invalid");
            return;
        }

        int dbId = serverInfo.getId();
        String saveDir = getPlaylistSaveDir(dbId);
        if (TextUtils.isEmpty(saveDir)) {
            Clog.e("ConnectionsConstant", "updatePlaylistFile dir = " + saveDir);
            return;
        }
        try {
            File file = new File(saveDir);
            // A plain file at the directory path is deleted and replaced by a directory.
            // File.mkdir creates only the last path element, so the parent directory must already
            // exist for the copies below to have a target.
            if (file.exists()) {
                if (!file.isDirectory()) {
                    file.delete();
                    file.mkdir();
                }
            } else {
                file.mkdir();
            }
            // Passing ownerOnly as false grants read, write and execute to all users, not only the
            // app; the same grants are repeated on each copied file.
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);

            String playlistScanUrl = serverInfo.getUrl();
            String playlistSavePath = getPlaylistSavePath(dbId);
            Clog.r("ConnectionsConstant", "updatePlaylistFile savePath = " + playlistSavePath);

            // Only a local source is copied: a URL starting with "http", or a path naming no
            // existing file, is skipped and leaves any earlier copy in place. An existing local
            // file replaces playlist.m3u, and the old copy is deleted first.
            if (!TextUtils.isEmpty(playlistScanUrl) &&
                    !playlistScanUrl.startsWith("http") &&
                    new File(playlistScanUrl).exists() &&
                    !TextUtils.isEmpty(playlistSavePath)) {
                file = new File(playlistSavePath);
                if (file.exists()) {
                    file.delete();
                }

                if (FileUtils.copy(playlistScanUrl, playlistSavePath)) {
                    file = new File(playlistSavePath);
                    file.setReadable(true, false);
                    file.setExecutable(true, false);
                    file.setWritable(true, false);
                }
            }

            // The VOD playlist follows the same rules, using its own source URL and
            // playlist_vod.m3u as the target.
            playlistScanUrl = serverInfo.getPlaylistVodUrl();
            playlistSavePath = getPlaylistVodSavePath(dbId);
            Clog.r("ConnectionsConstant", "updatePlaylistFile vod savePath = " + playlistSavePath);

            if (!TextUtils.isEmpty(playlistScanUrl) &&
                    !playlistScanUrl.startsWith("http") &&
                    new File(playlistScanUrl).exists() &&
                    !TextUtils.isEmpty(playlistSavePath)) {
                file = new File(playlistSavePath);
                if (file.exists()) {
                    file.delete();
                }

                if (FileUtils.copy(playlistScanUrl, playlistSavePath)) {
                    file = new File(playlistSavePath);
                    file.setReadable(true, false);
                    file.setExecutable(true, false);
                    file.setWritable(true, false);
                }
            }

        } catch (Exception e) {
            // An exception ends the whole update, so a failure during the main copy also skips the
            // VOD copy; the error is only printed.
            e.printStackTrace();
        }
    }

    public static String getPlaylistSavePath(int dbId) {
        if (dbId == -1) {
            return null;
        }
        try {
            // Appends the fixed file name to the per-server directory from getPlaylistSaveDir; id
            // -1 returns null before that lookup.
            return getPlaylistSaveDir(dbId) + "/playlist.m3u";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public  static String getPlaylistVodSavePath(int dbId) {
        if (dbId == -1) {
            return null;
        }
        try {
            return getPlaylistSaveDir(dbId) + "/playlist_vod.m3u";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
