/*
 * Starts time-shift playback for the current channel in one of two ways, chosen by
 * ConnectionsManager: Stalker or Xtream Code. For Stalker, updateStkTimeShift must first parse a
 * server URL into a prefix, a file name, an extension, a type and an hour offset between server
 * and local time. goTimeShift then uses that state to build the archive URL for the current hour
 * and opens the time-shift screen. For Xtream Code the app state is reset, playback is stopped and
 * the Xtream time-shift screen opens, starting from the catch-up programme when there is one.
 * Subclasses decide how playback stops, and initCloudTimeShift clears all parsed state, which also
 * happens when parsing fails.
 */
package tv.solvinia.mytvonline.timeshift;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.afr.AfrActivity;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.player.LivePlayer;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

abstract class BaseCloudTsManager {

    /**
     * 0 after a reset, 1 when the file name is a date-hour stamp, and 2 when the file name carries
     * "token" and "now".
     */
    private int mCloudTimeShiftType;
    private String mCloudTimeShiftUrl;
    private String mCloudTimeShiftUrlPrefix;
    private String mCloudTimeShiftFileName;
    private String mCloudTimeShiftExtension;
    private int mCloudTimeShiftOffset;
    private String mCloudTimeShiftDateHour;
    private SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyyMMdd-HH", Locale.US);

    /**
     * For Stalker the screen is launched before playback is stopped; for Xtream Code, playback is
     * stopped first and the app state is forced back to Normal.
     */
    public void goTimeShift(final Activity activity, ServiceInfo curService, Epg curEpg) {
        if (ConnectionsManager.getInstance().isStalker()) {
            gotoStkTimeShift(activity);
            requestStopPlayback(((MyTvOnlineApp) activity.getApplicationContext()).getLivePlayer());
        } else if (ConnectionsManager.getInstance().isXtreamCode()) {
            if (MOLTvManager.getInstance().getAppState() != TAppState.STATE_Normal) {
                LiveManager.getInstance().changeAppState(TAppState.STATE_Normal);
            }
            requestStopPlayback(((MyTvOnlineApp) activity.getApplicationContext()).getLivePlayer());

            if (curEpg != null && curEpg.isCatchup()) {
                gotoXtcTimeShiftFromCatchup(activity, curService, curEpg);
            } else {
                gotoXtcTimeShift(activity, curService);
            }
        }
    }

    abstract void requestStopPlayback(LivePlayer livePlayer);

    public void initCloudTimeShift() {
        mCloudTimeShiftType = 0;
        mCloudTimeShiftUrl = null;
        mCloudTimeShiftUrlPrefix = null;
        mCloudTimeShiftFileName = null;
        mCloudTimeShiftExtension = null;
        mCloudTimeShiftDateHour = null;
        mCloudTimeShiftOffset = 0;
    }

    public void setCloudTimeShiftUrl(String url) {
        mCloudTimeShiftUrl = url;
    }

    public String getCloudTimeShiftUrlPrefix() {
        return mCloudTimeShiftUrlPrefix;
    }

    public void setCloudTimeShiftFileName(String filename) {
        mCloudTimeShiftFileName = filename;
    }

    public String getCloudTimeShiftExtension() {
        return mCloudTimeShiftExtension;
    }

    public int getCloudTimeShiftOffset() {
        return mCloudTimeShiftOffset;
    }

    public boolean updateStkTimeShift(String url) {
        try {
            // The index just past the last slash, so the prefix keeps the trailing slash; a URL
            // with no slash gives 0, an empty prefix and the whole URL as the file name.
            int lastSlash = url.lastIndexOf("/") + 1;
            mCloudTimeShiftUrlPrefix = url.substring(0, lastSlash);
            Clog.r("BaseCloudTsManager", "updateStkTimeShift prefix = "  + mCloudTimeShiftUrlPrefix);
            mCloudTimeShiftFileName = url.substring(lastSlash);
            Clog.r("BaseCloudTsManager", "updateStkTimeShift 1 file = " + mCloudTimeShiftFileName);

            if (mCloudTimeShiftFileName.contains("token") && mCloudTimeShiftFileName.contains("now")) {
                Clog.r("BaseCloudTsManager", "updateStkTimeShift support token type");
                mCloudTimeShiftType = 2;
                // The query string is dropped, so the extension is taken from the bare file name.
                mCloudTimeShiftFileName = mCloudTimeShiftFileName.split("\\?")[0];
                mCloudTimeShiftExtension = mCloudTimeShiftFileName.substring(mCloudTimeShiftFileName.lastIndexOf("."));
                Clog.r("BaseCloudTsManager", "updateStkTimeShift 2 file = " + mCloudTimeShiftFileName);
                Clog.r("BaseCloudTsManager", "updateStkTimeShift extension = " + mCloudTimeShiftExtension);

                // Seconds since the epoch, cast to int.
                int dateTimeMs = (int) (new Date().getTime() / 1000);
                Clog.r("BaseCloudTsManager", "updateStkTimeShift dateTimeMs = " + dateTimeMs);
                // The second dash-separated part of the name, without its extension, is read as an
                // integer; a name with no dash or a part that is not a number throws, and the
                // catch below resets the state.
                int serverHourMs = Integer.parseInt(mCloudTimeShiftFileName.substring(0,
                        mCloudTimeShiftFileName.lastIndexOf(".")).split("-")[1]);
                Clog.r("BaseCloudTsManager", "updateStkTimeShift sever timeMs = " + serverHourMs);

                // Integer division truncates toward zero, so a difference of 7200 gives an offset
                // of 2 and 5400 gives 1.
                mCloudTimeShiftOffset = (serverHourMs - dateTimeMs) / (60 * 60);
                Clog.r("BaseCloudTsManager", "updateStkTimeShift offset = " + mCloudTimeShiftOffset);
                mCloudTimeShiftUrl = url;
            } else {
                Clog.r("BaseCloudTsManager", "updateStkTimeShift support date type");
                mCloudTimeShiftType = 1;
                int point = mCloudTimeShiftFileName.lastIndexOf(".");
                // The name before the last dot must match yyyyMMdd-HH, or parse throws and the
                // method returns false.
                mCloudTimeShiftDateHour = mCloudTimeShiftFileName.substring(0, point);
                mCloudTimeShiftExtension = mCloudTimeShiftFileName.substring(point);
                Clog.r("BaseCloudTsManager", "updateStkTimeShift date = " + mCloudTimeShiftDateHour);

                long serverHourMs = mDateTimeFormat.parse(mCloudTimeShiftDateHour).getTime();
                Clog.r("BaseCloudTsManager", "updateStkTimeShift serverHourMs = " + serverHourMs);

                long dateTimeMs = new Date().getTime();        // miliseconds
                Clog.r("BaseCloudTsManager", "updateStkTimeShift dateTimeMs = " + dateTimeMs);

                // Hours between the server's file hour and the start of the current local hour. A
                // file hour that began 30 min ago gives 0.
                long localHourMs = mDateTimeFormat.parse(getTimeShiftFormatDate(new Date(dateTimeMs))).getTime();
                // The offset may be negative; for example, a file hour of 13 against a local hour
                // of 11 gives 2, and 11 against 13 gives -2.
                mCloudTimeShiftOffset = (int) ((serverHourMs - localHourMs) / (60 * 60 * 1000));
                Clog.r("BaseCloudTsManager", "updateStkTimeShift offset = " + mCloudTimeShiftOffset);
                mCloudTimeShiftUrl = url;
            }

            Clog.r("BaseCloudTsManager", "updateStkTimeShift url = " + mCloudTimeShiftUrl);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure leaves the type at 0, with all URL parts null and the offset at 0.
            initCloudTimeShift();
            return false;
        }
    }

    /**
     * True only for a non-null service whose id is not -1, which has the flag tested with 64 and
     * whose LiveManager service type is 0.
     */
    public boolean isCanCloudTimeShift(ServiceInfo curService) {
        if (curService == null) {
            Clog.r("BaseCloudTsManager", "isCanCloudTimeShift service is null");
            return false;
        }

        if (curService.getSvcId() == -1L) {
            Clog.r("BaseCloudTsManager", "isCanCloudTimeShift svc id = " + curService.getSvcId());
            return false;
        }

        if (!curService.isFlag(64)) {
            Clog.r("BaseCloudTsManager", "isCanCloudTimeShift not support catchup");
            return false;
        }
        if(LiveManager.getInstance().getServiceType() == 0) {
            return true;
        } else {
            return false;
        }
    }

    private String getTimeShiftFormatDate(Date date) {
        return mDateTimeFormat.format(date);
    }

    void gotoXtcTimeShift(Activity activity, ServiceInfo curService) {
        // The now-playing EPG is looked up here, so callers need only the service.
        Epg curEpg = EpgManager.getInstance().getNowPlayingEpg(curService);
        MolUtils.gotoXtcTimeShiftActivity(activity, curService, curEpg);
    }

    public void gotoXtcTimeShiftFromCatchup(Activity activity, ServiceInfo curService, Epg curEpg) {
        // Stops playback again, since goTimeShift has already stopped it on this path.
        requestStopPlayback(((MyTvOnlineApp) activity.getApplicationContext()).getLivePlayer());
        Epg nowEpg = EpgManager.getInstance().getNowPlayingEpg(curService);
        MolUtils.gotoXtcTimeShiftActivity(activity, curService, nowEpg, curEpg);
    }

    /**
     * Type 2 reuses the stored token URL with a fixed duration of 1000 and a start of 0. Any other
     * type rebuilds the file name for the current local hour moved by the stored offset, using the
     * stored prefix and extension.
     */
    private void gotoStkTimeShift(final Activity activity) {
        try {
            if (mCloudTimeShiftType == 2) {
                gotoStkTimeShift(activity, 1000, 0, mCloudTimeShiftUrl);
            } else {
                long todayDateHourMs = System.currentTimeMillis();
                String dateHour = getTimeShiftFormatDate(new Date(todayDateHourMs));
                String[] dateTime = dateHour.split("-");
                String todayDate = dateTime[0];
                String todayHour = dateTime[1];
                Clog.r("BaseCloudTsManager", "gotoStkTimeShift todayDateHourMs = " + todayDateHourMs);
                Clog.r("BaseCloudTsManager", "gotoStkTimeShift todayDateHour = " + dateHour);
                Clog.r("BaseCloudTsManager", "gotoStkTimeShift todayDate = " + todayDate);
                Clog.r("BaseCloudTsManager", "gotoStkTimeShift todayHour = " + todayHour);

                // Uses the default locale and time zone, so todayDateMs is local midnight of the
                // current day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                long todayDateMs = dateFormat.parse(todayDate).getTime();
                Clog.r("BaseCloudTsManager", "gotoStkTimeShift todayDateMs = " + todayDateMs);

                int offset = getCloudTimeShiftOffset();
                int serverHour = Integer.parseInt(todayHour) + offset;
                String serverDate = todayDate;
                // The hour rolls over into the next or previous day: local hour 23 with offset +2
                // gives hour 1 of the next date, and local hour 0 with offset -1 gives hour 23 of
                // the previous date.
                if (serverHour >= 24) {
                    serverHour -= 24;
                    long tommoDateMs = todayDateMs + 86400000L;
                    serverDate = dateFormat.format(new Date(tommoDateMs));
                } else if (serverHour < 0) {
                    serverHour += 24;
                    long ysterDateMs = todayDateMs - 86400000L;
                    serverDate = dateFormat.format(new Date(ysterDateMs));
                }

                Clog.r("BaseCloudTsManager", "gotoStkTimeShift serverHour = " + serverHour);
                Clog.r("BaseCloudTsManager", "gotoStkTimeShift serverDate = " + serverDate);

                String extention = getCloudTimeShiftExtension();
                String filename = null;
                // The hour is zero-padded so the name matches the two-digit HH form parsed in
                // updateStkTimeShift.
                if (serverHour < 10) {
                    filename = serverDate + "-" + "0" + serverHour + extention;
                } else {
                    filename = serverDate + "-" + serverHour + extention;
                }
                setCloudTimeShiftFileName(filename);

                String url = getCloudTimeShiftUrlPrefix() + filename;
                setCloudTimeShiftUrl(url);
                Clog.r("BaseCloudTsManager", "gotoStkTimeShift filename = " + filename);
                Clog.r("BaseCloudTsManager", "gotoStkTimeShift url = " + url);

                // duration and start position in seconds
                int duration = (int) ((todayDateHourMs - todayDateMs) / 1000);
                // The duration counts seconds since local midnight and the start is the position
                // within the current hour: at 13:25:10 the duration is 48310 and the start is
                // 1510.
                gotoStkTimeShift(activity, duration, duration % 3600, url);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // timeshift duration - seconds, start position - seconds
    public void gotoStkTimeShift(final Activity activity, int duration, int startPosition, String url) {
        Clog.r("BaseCloudTsManager", "gotoStkTimeShift duration = " + duration);
        Clog.r("BaseCloudTsManager", "gotoStkTimeShift startPos = " + startPosition);
        Clog.r("BaseCloudTsManager", "gotoStkTimeShift url = " + url);

        // An empty URL (for example with type 2 before any parse) or a zero duration (exactly at
        // local midnight) shows the not-supported toast instead of launching.
        if (TextUtils.isEmpty(url) || duration == 0) {
            Clog.r("BaseCloudTsManager", "gotoStkTimeShift data is null"  + " (" + url + "," + duration + ")");
            MolUtils.showToast(activity, activity.getString(R.string.server_timeshift_not_support), Toast.LENGTH_SHORT);
            return;
        }

        ServiceInfo curService = LiveManager.getInstance().getChannelInfo();
        Epg curEpg = EpgManager.getInstance().getNowPlayingEpg(curService);
        String streamInfo = "";

        // Stream info is only filled in for LiveActivity, and the same activity is also cast to
        // AfrActivity to read the frame rate.
        if (activity instanceof LiveActivity) {
            streamInfo = ((LiveActivity) activity).getStreamInfo(
                    ((AfrActivity) activity).getFrameRateToString(), false);
        }

        // The type is passed along so the time-shift screen knows which URL form it has received.
        MolUtils.gotoStkTimeShiftActivity(activity, curService, curEpg, duration, startPosition, url,
                mCloudTimeShiftType, streamInfo);
    }

}
