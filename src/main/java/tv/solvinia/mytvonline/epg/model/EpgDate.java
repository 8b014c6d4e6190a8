/*
 * Builds one day item for a date list: it parses a "yyyy-MM-dd" date in the device time zone and
 * labels the item with the full weekday name and with the month name and day, both in the device
 * locale.
 */
package tv.solvinia.mytvonline.epg.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tv.solvinia.mytvonline.live.model.DefaultItem;

public class EpgDate extends DefaultItem {
    String date = null;

    public EpgDate(int pos, String date) {
        this.date = date;

        // A date that fails to parse keeps 0, so the labels then show the epoch instant in the
        // device time zone.
        long timestamp = 0;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date f_date = df.parse(date);
            timestamp = f_date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat textFormat = new SimpleDateFormat("EEEE");
        SimpleDateFormat subTextFormat = new SimpleDateFormat("MMMM d");

        setIndex(pos);
        setText(textFormat.format(timestamp));
        setText2(subTextFormat.format(timestamp));
    }

    public String getDate() {
        return date;
    }
}
