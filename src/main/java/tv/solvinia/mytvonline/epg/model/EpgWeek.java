/*
 * Plain holder for one day, with a display string, a "yyyy-MM-dd" string and an int named today;
 * getDate returns the same string as getF_mysql, and getTime parses that string.
 */
package tv.solvinia.mytvonline.epg.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EpgWeek {

    String f_human;
    String f_mysql;
    int today;

    public String getF_human() {
        return f_human;
    }

    public void setF_human(String f_human) {
        this.f_human = f_human;
    }

    public String getF_mysql() {
        return f_mysql;
    }

    public String getDate() {
        return f_mysql;
    }

    public void setF_mysql(String f_mysql) {
        this.f_mysql = f_mysql;
    }

    /**
     * Returns f_mysql parsed as local midnight in the device zone, in milliseconds, or 0 when it
     * fails to parse.
     */
    public long getTime() {
        long timestamp = 0;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = df.parse(f_mysql);
            timestamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    public int getToday() {
        return today;
    }

    public void setToday(int today) {
        this.today = today;
    }

    @Override
    public String toString() {
        return "humal:" + f_human
                + ", mysql:" + f_mysql
                + ", today:" + today;
    }
}
