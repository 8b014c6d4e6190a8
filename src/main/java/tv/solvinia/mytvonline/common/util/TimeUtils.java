/*
 * Supplies the date and time patterns used for display, and converts between epoch milliseconds
 * and a packed int. The packed int holds a Modified Julian Day number in its upper 16 bits, the
 * hour in bits 8–15 and the minute in bits 0–7. parserTime and mjdToMillisecond decode with the
 * same integer arithmetic but build the result differently. millisecondToMjd encodes from local
 * calendar fields, so a value decoded by parserTime in local time round-trips to the same minute.
 */
package tv.solvinia.mytvonline.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tv.solvinia.mytvonline.real.R;

public class TimeUtils {

    /**
     * Lazily loaded cache of the date_format_values resource array, filled on first use by
     * getDateFormat or getDateFormatList.
     */
    private static String[] DATE_FORMATS;

    /**
     * Resolution order: the system DATE_FORMAT setting, then a locale-ordered pattern, then the
     * literal "MM-dd-yyyy". A null context returns null.
     */
    public static String getDateFormat(Context context) {
        if(context == null) {
            return null;
        }
        if(DATE_FORMATS == null) {
            DATE_FORMATS = getDateFormatList(context);
        }
        final String currentFormat1 = Settings.System.getString(context.getContentResolver(),
                Settings.System.DATE_FORMAT);
        Clog.r("TimeUtils", "getDateFormat currentFormat1 = " + currentFormat1);
        if (!TextUtils.isEmpty(currentFormat1)) {
            return currentFormat1;
        }

        String currentFormat3 = getDateFormatBaseTimePattern(context);
        Clog.r("TimeUtils", "getDateFormat currentFormat3 = " + currentFormat3);
        if(!TextUtils.isEmpty(currentFormat3)) {
            return currentFormat3;
        }

        return "MM-dd-yyyy";
    }

    public static String getDateFormatBaseTimePattern(Context context) {
        // The primary locale comes from the locale list on Android 7 and later, and from the
        // single legacy locale field before that.
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale;
        // Reorders the month, day and year skeleton into the locale's preferred order and
        // separators.
        return DateFormat.getBestDateTimePattern(locale, "MM-dd-yyyy");
    }

    public static String[] getDateFormatList(Context context) {
        if(context == null) {
            return null;
        }
        if(DATE_FORMATS == null) {
            DATE_FORMATS = context.getResources()
                    .getStringArray(R.array.date_format_values);
        }
        return DATE_FORMATS;
    }

    public static String getTimeFormat(Context context) {
        // Follows the device's 12/24-hour setting. For example 14:05 shows as "14:05" or as "2:05
        // PM".
        return DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a";
    }

    public static long parserTime(int mjd) {
        return parserTime(mjd, false);
    }


    // mjd: MJD date in the upper 16 bits, hour and minute in the lower bytes
    public static long parserTime(int mjd, boolean isUTC) {
        Calendar calendar;
        int minute = mjd & 255;
        int hour = (mjd >> 8) & 255;
        long j = (long) ((mjd >> 16) & 65535);
        long year = (((100 * j) - 1507820) / 36525);
        long dayOfMonth = j - 14956 - ((36525 * year) / 100)
                - (306001 * ((((10000 * j) - 149561000) - (10000 * ((36525 * year) / 100))) / 306001)) / 10000;
        long julianYear = year;
        long julianMonth = (((((10000 * j) - 149561000) - (10000 * ((36525 * year) / 100))) / 306001));
        julianYear = julianYear + (long) ((julianMonth != 14 && julianMonth != 15) ? 0 : 1) + 1900;
        julianMonth = julianMonth - 1 - (12 * ((julianMonth != 14 && julianMonth != 15) ? 0 : 1));
        if (isUTC) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } else {
            calendar = Calendar.getInstance();
        }
        // Calendar months are zero-based, so September (9) is set as 8. Seconds and milliseconds
        // are zeroed so equal inputs give equal results.
        calendar.set((int) julianYear, ((int) julianMonth) - 1, (int) dayOfMonth, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long mjdToMillisecond(int mjd) {
        long minute = (long) (mjd & 255);
        long hour = (long) ((mjd >> 8) & 255);
        long j = (long) ((mjd >> 16) & 65535);
        long year = (((100 * j) - 1507820) / 36525);
        long dayOfMonth = j - 14956 - ((36525 * year) / 100)
                - (306001 * ((((10000 * j) - 149561000) - (10000 * ((36525 * year) / 100))) / 306001)) / 10000;
        long julianYear = year;
        long julianMonth = (((((10000 * j) - 149561000) - (10000 * ((36525 * year) / 100))) / 306001));
        julianYear = julianYear + (long) ((julianMonth != 14 && julianMonth != 15) ? 0 : 1) + 1900;
        julianMonth = julianMonth - 1 - (12 * ((julianMonth != 14 && julianMonth != 15) ? 0 : 1));
        Date date = null;
        // Unlike parserTime, this path formats the decoded fields as text and parses them back in
        // the default time zone.
        String s = String.format("%04d-%02d-%02d %02d:%02d", julianYear, julianMonth, dayOfMonth, hour, minute);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        try {
            date = formatter.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    public static int millisecondToMjd(long time) {
        int mjd = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int dd = day;
        int mm = month;
        mjd = (minute | (hour << 8));
        // Computes a day number and subtracts 2400000 to land on the MJD scale. For 1982-09-06 the
        // terms sum to 45218. Shifted left by 16, that value sets the sign bit, so the int is
        // negative. The decoders mask with 65535 and recover the day.
        mjd |= (((367 * year) - ((7 * (year + (mm + 9) / 12)) / 4) -
                ((3 * ((year + (mm - 9) / 7) / 100 + 1)) / 4) + ((275 * mm) / 9) + dd + 1721028 -
                2400000) << 16);
        return mjd;
    }

}
