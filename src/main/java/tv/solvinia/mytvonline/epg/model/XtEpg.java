package tv.solvinia.mytvonline.epg.model;

/**
 * One programme of an Xtream catch-up EPG reply ("epg_listings"), bound by Gson; the field names are
 * the JSON keys. title and description are Base64 text, the timestamps epoch seconds as strings.
 */
public class XtEpg {
    String id;
    String channel_id;
    String title;
    String description;
    String start;
    String start_timestamp;
    String stop_timestamp;
    int has_archive;
    int now_playing;

    public String getId() {
        return id;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStart() {
        return start;
    }

    public String getStart_timestamp() {
        return start_timestamp;
    }

    public String getStop_timestamp() {
        return stop_timestamp;
    }

    public int getHas_archive() {
        return has_archive;
    }

    public int getNow_playing() {
        return now_playing;
    }
}
