package tv.solvinia.mytvonline.exolib.epg;

import java.util.Calendar;

@SuppressWarnings("unused")
public class EitEvent {

    public int eventId;

    /* calendar can get date, day, month and year. also hour, min and sec.
     */
    public Calendar startTime = null;
    public int duration;

    public String title;
    public String synopsis;
    public String language;
    public int runStatus;
    public String ratingContry;
    /**
     * Boxed so a missing rating can stay null.
     */
    public Integer ratingValue;

}
