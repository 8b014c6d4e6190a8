/*
 * Sets the device clock from an NTP server, and around that scrapes location text from a web page
 * and picks a time zone from a JSON web service. startNtpProcess runs the work on a background
 * AsyncTask in a fixed order: an optional page scrape into the location fields, then syncTimeNtp,
 * then setAutoTimeZone. syncTimeNtp reads time settings from MOLTvManager's config and calls
 * setLocalTime, which makes one NTP request through requestTime and writes the result with
 * AlarmManager. The single instance is shared, so location fields and timing results persist
 * between runs. initialize must run before any run, because mAlarmManager is used without a null
 * check.
 */
package tv.solvinia.mytvonline.common.manager;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import tv.solvinia.formulerlib.config.TConfig;
import tv.solvinia.formulerlib.config.TISPCountry;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class NtpManager {

    /**
     * Results of the last successful requestTime: the round trip in ms, the server-corrected wall
     * time in ms, and the elapsedRealtime at which the reply arrived.
     */
    private long                    mRoundTripTime;
    private long                    mNtpTime;
    private long                    mNtpTimeReference;
    /**
     * Raw originate and transmit timestamps from the last reply, already converted to Unix
     * milliseconds.
     */
    private long                    mOriginateTime;
    private long                    mTransmitTime;

    private AlarmManager            mAlarmManager;

    /**
     * Values scraped by requestServerIpInfoDB. They are never reset, so a later scrape that lacks
     * a label keeps the earlier value. Of these, syncTimeNtp reads only mContry and mTimezone.
     */
    private String                  mContry = null;
    private String                  mCity = null;
    private String                  mLatitude = null;
    private String                  mLongitude = null;
    private String                  mTimezone = null;
    private String                  mLocalTime = null;

    /**
     * True once syncTimeNtp has set the clock in the current run. It is cleared near the start of
     * each sync that gets past the manual-time check.
     */
    private boolean                 mResult = false;
    /**
     * Read from a system property on each sync. When it is 0, setLocalTime forces the UTC zone and
     * syncTimeNtp applies the configured offset and calls appTimeConfigure. Any other value leaves
     * those steps out.
     */
    private int                     mSetTimeOnAndroid = 0;

    private class ProcessNTPkTask extends AsyncTask<Void, Void, Void> {
        private boolean mIsUpdate = false;

        public ProcessNTPkTask(boolean isUpdate) {
            mIsUpdate = isUpdate;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // IO failures of the scrape are printed and ignored, so syncTimeNtp still runs with
            // whatever location values an earlier run left.
            try {
                if (mIsUpdate)
                    requestServerIpInfoDB();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            syncTimeNtp(mIsUpdate);
            setAutoTimeZone();

            return null;
        }

    }

    public static NtpManager getInstance() {
        return Singleton.instance;
    }

    /**
     * Holder idiom: the instance is created the first time Singleton is touched, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class Singleton {
        private static final NtpManager instance = new NtpManager();
    }

    private NtpManager() {

    }

    public void initialize(Context context) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Reads the page line by line and, for each of six labels, stores whatever follows the label
     * once HTML tags are replaced by spaces, including any spaces the removed tags left. Labels
     * are tested in a fixed else-if order, so a line holding two labels sets only the first.
     * Network and encoding errors propagate to the caller.
     */
    public void requestServerIpInfoDB() throws UnsupportedEncodingException, IOException {
        URL url = null;
        try {
            url = new URL("http://www.ipinfodb.com/");
        } catch (MalformedURLException e) {
            return;
        }

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(url.openStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.contains("Country : ")) {
                    String nTag = "Country : ";
                    String uTag = line.replaceAll("<[^>]*>", " ");
                    mContry = uTag.substring(uTag.indexOf(nTag)).replaceAll(nTag, "");
                    Clog.r("NtpManager", "requestServerIpInfoDB PARAM_CONTRY : " + mContry);
                } else if (line.contains("City : ")) {
                    String nTag = "City : ";
                    String uTag = line.replaceAll("<[^>]*>", " ");
                    mCity = uTag.substring(uTag.indexOf(nTag)).replaceAll(nTag, "");
                    Clog.r("NtpManager", "requestServerIpInfoDB PARAM_CITY : " + mCity);
                } else if (line.contains("Latitude : ")) {
                    String nTag = "Latitude : ";
                    String uTag = line.replaceAll("<[^>]*>", " ");
                    mLatitude = uTag.substring(uTag.indexOf(nTag)).replaceAll(nTag, "");
                    Clog.r("NtpManager", "requestServerIpInfoDB PARAM_LATITUDE : " + mLatitude);
                } else if (line.contains("Longitude : ")) {
                    String nTag = "Longitude : ";
                    String uTag = line.replaceAll("<[^>]*>", " ");
                    mLongitude = uTag.substring(uTag.indexOf(nTag)).replaceAll(nTag, "");
                    Clog.r("NtpManager", "requestServerIpInfoDB PARAM_LONGITUDE : " + mLongitude);
                } else if (line.contains("Timezone : ")) {
                    String nTag = "Timezone : ";
                    String uTag = line.replaceAll("<[^>]*>", " ");
                    mTimezone = uTag.substring(uTag.indexOf(nTag)).replaceAll(nTag, "");
                    Clog.r("NtpManager", "requestServerIpInfoDB PARAM_TIMEZONE : " + mTimezone);
                } else if (line.contains("Local time : ")) {
                    String nTag = "Local time : ";
                    String uTag = line.replaceAll("<[^>]*>", " ");
                    mLocalTime = uTag.substring(uTag.indexOf(nTag)).replaceAll(nTag, "");
                    Clog.r("NtpManager", "requestServerIpInfoDB PARAM_LOCALTIME : " + mLocalTime);
                }
            }
        }
    }

    public void startNtpProcess(boolean isUpdate) {
        // Each call starts a new task that runs the scrape only when isUpdate is true. The task
        // touches the shared fields of the single instance without locking.
        new ProcessNTPkTask(isUpdate).execute(null, null, null);
    }

    /**
     * Stops early when config reports manual time. Otherwise, when isUpdate is set, the first
     * country entry whose name occurs in the scraped country has its daylight-saving value stored.
     * If the scraped timezone also parses, the clock is set with no shift and the parsed offset
     * goes to appTimeConfigure. If that path does not set the clock, the fallback uses the
     * configured offset in minutes and the summer-time value instead.
     */
    private void syncTimeNtp(boolean isUpdate) {
        // config 6: time setting type, 0 means manual
        int timeType = MOLTvManager.getInstance().getConfig(TConfig.CFG_Time_GmtUse);
        mSetTimeOnAndroid = SysPropertyUtils.getSetTimeOnAndroid(0);
        if (timeType == 0) {
            Clog.r("NtpManager", "Time setting is manual");
            return;
        }

        String url2 = "2.android.pool.ntp.org";

        // config 93: time sync type
        int timeSync = MOLTvManager.getInstance().getConfig(TConfig.CFG_Time_TimeSyncOption);
        // mResult is cleared whatever timeSync holds; the value is only logged.
        if (timeSync == 1) {
            mResult = false;
        } else {
            mResult = false;
        }

        Clog.r("NtpManager", "isUpdate : " + isUpdate + ", timeSync : " + timeSync + ", mResult : " + mResult);

        long offset = 0;
        if (isUpdate) {
            for (TISPCountry.ISPCountryItem item : TISPCountry.ITEMS) {
                // Matching is by substring, so the scraped country only needs to contain the
                // entry's name. The loop ends at the first match whether or not the clock was set.
                if (mContry != null && mContry.contains(item.getContry())) {
                    Clog.r("NtpManager", "syncTimeNtp : " + item.getContry());
                    // config 7: daylight saving zone
                    MOLTvManager.getInstance().setConfig(TConfig.CFG_Time_SummerTime, item.getDaylightSaving());

                    Clog.r("NtpManager", "syncTimeNtp timezone : " + mTimezone);
                    int minus = 0;
                    int hour = 0;
                    int min = 0;
                    String[] ArrTimezone;
                    // Spaces are ignored for this check. A null or non hours:minutes value breaks
                    // out here with mResult still false, so the fallback below runs; the
                    // daylight-saving config has already been written by then.
                    if (mTimezone == null || !mTimezone.replaceAll(" ", "").matches("[+-]?\\d{1,9}:\\d{1,9}(:.*)?")) {
                        break;
                    }
                    if (mTimezone.startsWith("+")) {
                        String tTimezone = mTimezone.substring(1);
                        tTimezone = tTimezone.replaceAll(" ", "");
                        ArrTimezone = tTimezone.split(":");
                        minus = 0;
                        hour = Integer.parseInt(ArrTimezone[0]);
                        min = Integer.parseInt(ArrTimezone[1]);
                    } else if (mTimezone.startsWith("-")) {
                        String tTimezone = mTimezone.substring(1);
                        tTimezone = tTimezone.replaceAll(" ", "");
                        ArrTimezone = tTimezone.split(":");
                        minus = 1;
                        hour = Integer.parseInt(ArrTimezone[0]);
                        min = Integer.parseInt(ArrTimezone[1]);
                    } else {
                        // The unsigned form, such as 09:00, is taken as a positive offset.
                        String tTimezone = mTimezone.replaceAll(" ", "");
                        ArrTimezone = tTimezone.split(":");
                        hour = Integer.parseInt(ArrTimezone[0]);
                        min = Integer.parseInt(ArrTimezone[1]);
                        minus = 0;
                    }

                    // Offset in minutes. For -05:30, hour 5, min 30 and minus 1 give (5*60+30)*-1
                    // = -330; +09:00 gives 540.
                    int timezoneOffset = ((hour * 60 + min) * (minus != 0 ? -1 : 1));
                    Clog.r("NtpManager", "syncTimeNtp offset : " + timezoneOffset);
                    // Here the clock is set from NTP with no shift; the zone offset is only handed
                    // to appTimeConfigure.
                    boolean result = setLocalTime(url2, 0);
                    if (result) {
                        mResult = true;
                        if(mSetTimeOnAndroid == 0){
                            MOLTvManager.getInstance().appTimeConfigure(-1, timezoneOffset, item.getDaylightSaving());
                        }
                        Clog.r("NtpManager", "syncTimeNtp Timeset OK1");
                    }

                    break;
                }
            }
        }

        // Runs when the country path was skipped, found no match, could not parse the timezone, or
        // could not reach the server.
        if(!mResult) {
            // config 9: time offset in minutes
            offset = MOLTvManager.getInstance().getConfig(TConfig.CFG_Time_LocalOffset);
            int dsZone = MOLTvManager.getInstance().getConfig(TConfig.CFG_Time_SummerTime);

            Clog.r("NtpManager", "syncTimeNtp offset = " + offset);
            Clog.r("NtpManager", "syncTimeNtp dsZone = " + dsZone);

            if(mSetTimeOnAndroid == 0){
                // The configured offset is in minutes; setLocalTime turns an offset of 60 into
                // 3,600,000 ms added to the NTP time.
                mResult = setLocalTime(url2, offset);
            } else {
                mResult = setLocalTime(url2, 0);
            }
            if (mResult) {
                if(mSetTimeOnAndroid == 0){
                    MOLTvManager.getInstance().appTimeConfigure(-1, (int) offset, dsZone);
                }
                Clog.r("NtpManager", "syncTimeNtp Timeset OK2");
            }
        }

    }

    /**
     * Acts only when the default zone ID is exactly UTC. The fetched time_zone is applied only if
     * it equals one of TimeZone's available IDs. A missing time_zone key throws JSONException,
     * which is printed like network errors and leaves the zone unchanged.
     */
    public void setAutoTimeZone() {
        TimeZone tmZone =  TimeZone.getDefault();
        String zone = tmZone.getID();
        if (! zone.equals("UTC") ) {
            return;
        }

        URL url = null;
        try {
            url = new URL("http://freegeoip.net/json/");
        } catch (MalformedURLException e) {
            return;
        }

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(url.openStream(), "UTF-8"))) {
            StringBuilder json = new StringBuilder();
            String line = null;
            while ((line = in.readLine()) != null) {
                json = json.append(line);
            }
            JSONObject jObject  = null;
            String  resStr = json.toString();
            try {
                jObject = new JSONObject(resStr);

                String timeZone = jObject.getString("time_zone");
                Clog.r("NtpManager", "setAutoTimeZone : " + timeZone);
                String timeZones[] = TimeZone.getAvailableIDs();
                for(String tZone : timeZones) {
                    if (TextUtils.equals(tZone, timeZone)) {
                        mAlarmManager.setTimeZone(timeZone);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one client packet and waits up to timeout ms for the reply, which overwrites the same
     * buffer. The fields are written only after the reply has been read. Any failure, including a
     * timeout, returns false, and the socket is closed on every path.
     */
    public boolean requestTime(String ntpHost, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout     (timeout);

            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ntpHost), 123);

            // In the NTP header byte, 0x1B means leap indicator 0, version 3, client mode 3.
            buffer[0] = 0x1B;

            // elapsedRealtime is monotonic, so wall-clock changes during the wait do not distort
            // the measured interval.
            long tickCount  = SystemClock.elapsedRealtime();
            long timeStart  = System.currentTimeMillis();

            // The local send time goes into the transmit field at byte 40. NTP servers echo it
            // back in the originate field at byte 24, which is read below.
            writeTimeStamp(buffer, 40, timeStart);

            socket.send(request);
            socket.receive(new DatagramPacket(buffer, buffer.length));

            long responseTicks = SystemClock.elapsedRealtime();
            tickCount       = responseTicks - tickCount;
            // Advancing the send time by the measured interval gives the local wall time at
            // receipt, which the offset below is added to.
            timeStart       += tickCount;

            long lReceiveTime       = readTimeStamp(buffer, 32);
            long lOriginateTime     = readTimeStamp(buffer, 24);
            long lTransmitTime      = readTimeStamp(buffer, 40);

            mOriginateTime      = lOriginateTime;
            mTransmitTime       = lTransmitTime;

            // Example: 120 ms elapsed while the server held the request for 20 ms (transmit minus
            // receive) gives a round trip of 100 ms.
            mRoundTripTime      = tickCount - (lTransmitTime - lReceiveTime);
            // Local receipt time plus the NTP clock offset. Example: local receipt 10,000,
            // originate 9,880, server receive 10,550 and transmit 10,560 give (670 + 560) / 2 =
            // 615, so mNtpTime is 10,615.
            mNtpTime            = timeStart + (lReceiveTime - lOriginateTime + (lTransmitTime - timeStart)) / 2;
            mNtpTimeReference   = responseTicks;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null)
                socket.close();
        }

        return true;
    }

    /**
     * Reads four bytes big-endian as an unsigned 32-bit value held in a long. Each signed byte
     * maps to 0..255; for example (byte) 0xFF, which is -1, becomes 0x7F + 0x80 = 255.
     */
    private long read32(byte[] buffer, int offset) {
        byte byte0 = buffer[offset+0];
        byte byte1 = buffer[offset+1];
        byte byte2 = buffer[offset+2];
        byte byte3 = buffer[offset+3];

        int unsigned0 = (((byte0) & 0x80) == 0x80) ? ((byte0) & 0x7f) + 0x80 : byte0;
        int unsigned1 = (((byte1) & 0x80) == 0x80) ? ((byte1) & 0x7f) + 0x80 : byte1;
        int unsigned2 = (((byte2) & 0x80) == 0x80) ? ((byte2) & 0x7f) + 0x80 : byte2;
        int unsigned3 = (((byte3) & 0x80) == 0x80) ? ((byte3) & 0x7f) + 0x80 : byte3;

        return ((long) unsigned0 << 24) + ((long) unsigned1 << 16) + ((long) unsigned2 << 8) + (long) unsigned3;
    }

    /**
     * Converts a 64-bit NTP timestamp to Unix milliseconds. The timestamp holds seconds since 1900
     * plus a 32-bit fraction, and 0x83AA7E80 is the 2,208,988,800 seconds between the 1900 and
     * 1970 epochs. A fraction of 0x80000000 adds 500 ms.
     */
    private long readTimeStamp(byte[] buffer, int offset) {
        long seconds    = read32(buffer, offset);
        long fraction   = read32(buffer, offset + 4);
        return ((seconds - 0x83AA7E80L) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Inverse of readTimeStamp for the transmit field: 1,250 ms gives 1 second plus a fraction of
     * (250 * 2^32) / 1000 = 0x40000000. Only the top three fraction bytes come from that value;
     * the last byte is random.
     */
    private void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000;
        long ntpSeconds = seconds + 0x83AA7E80L;

        long millis = time - (seconds * 1000);
        long fraction = (millis * 0x100000000L) / 1000L;

        buffer[offset++] = (byte) (ntpSeconds >> 24);
        buffer[offset++] = (byte) (ntpSeconds >> 16);
        buffer[offset++] = (byte) (ntpSeconds >> 8);
        buffer[offset++] = (byte) (ntpSeconds >> 0);

        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }

    /**
     * Requests the time with a 30-second timeout. On success it sets the clock to the NTP time
     * plus offset minutes, so an offset of -60 subtracts 3,600,000 ms. When mSetTimeOnAndroid is 0
     * the zone is set to UTC first, so the shifted value is displayed with no zone conversion. A
     * failed request returns false without touching the clock.
     */
    public boolean setLocalTime(String ntpHost, long offset) {
        Clog.r("NtpManager", "setLocalTime() server : " +  ntpHost);
        boolean ret = requestTime(ntpHost, 30000);
        if (ret == true) {
            long currentTime = mNtpTime + (offset * 60 * 1000);

            if(mSetTimeOnAndroid == 0){
                mAlarmManager.setTimeZone("UTC");
            }
            mAlarmManager.setTime(currentTime);

            SimpleDateFormat sdf = new SimpleDateFormat("MMM yy HH:mm:ss");
            Date resultdate = new Date(currentTime);
            Clog.r("NtpManager", "setLocalTime ok : " + sdf.format(resultdate));

            return true;
        } else {
            Clog.r("NtpManager", "setLocalTime failed : " + ntpHost);
        }

        return false;
    }
}
