/*
 * Carries one programme of an EPG listing as a plain bean. Values are kept as received: clock
 * times and dates as text, start and stop as epoch-second ints, and int fields for duration,
 * arrows and marks. Fields are filled through the setters or directly by a reflective binder. Only
 * some of the fields have getters.
 */
package tv.solvinia.mytvonline.epg.model;

/**
 * One programme of a portal EPG reply, read field by field or bound by Gson; the field names are
 * the JSON keys. start_timestamp and stop_timestamp are epoch seconds.
 */
public class JsonEpg {
    /**
     * The binder matches JSON keys to these exact field names, so renaming a field stops it from
     * being filled.
     */
    String id;
    String ch_id;
    String time;
    String time_to;
    int duration;
    String name;
    String descr;
    String real_id;
    String category;
    String director;
    String actor;
    /**
     * Stop minus start gives the programme's length in seconds: 1700003600 minus 1700000000 is
     * 3600, one hour.
     */
    int start_timestamp;
    int stop_timestamp;
    String t_time;
    String t_time_to;
    int display_duration;
    int larr;
    int rarr;
    int mark_rec;
    int mark_memo;
    int mark_archive;
    /**
     * Kept as received text; nothing here parses it.
     */
    String on_date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCh_id() {
        return ch_id;
    }

    public void setCh_id(String ch_id) {
        this.ch_id = ch_id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTime_to(String time_to) {
        this.time_to = time_to;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setReal_id(String real_id) {
        this.real_id = real_id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    /**
     * Returned in seconds; multiplying by 1000 gives the milliseconds that Java date APIs take.
     */
    public int getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(int start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public int getStop_timestamp() {
        return stop_timestamp;
    }

    public void setStop_timestamp(int stop_timestamp) {
        this.stop_timestamp = stop_timestamp;
    }

    public void setT_time(String t_time) {
        this.t_time = t_time;
    }

    public void setT_time_to(String t_time_to) {
        this.t_time_to = t_time_to;
    }

    public void setDisplay_duration(int display_duration) {
        this.display_duration = display_duration;
    }

    public void setLarr(int larr) {
        this.larr = larr;
    }

    public void setRarr(int rarr) {
        this.rarr = rarr;
    }

    public void setMark_rec(int mark_rec) {
        this.mark_rec = mark_rec;
    }

    public void setMark_memo(int mark_memo) {
        this.mark_memo = mark_memo;
    }

    public int getMark_archive() {
        return mark_archive;
    }

    public void setMark_archive(int mark_archive) {
        this.mark_archive = mark_archive;
    }

    public void setOn_date(String on_date) {
        this.on_date = on_date;
    }
}
