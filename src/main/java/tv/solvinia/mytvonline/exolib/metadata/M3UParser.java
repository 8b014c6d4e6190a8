/*
 * Turns M3U text into an M3UPlaylist. The whole stream is read into one string and split on
 * "#EXTINF:". The chunk that contains #EXTM3U is read line by line for known header tags, and
 * every other chunk becomes one M3UItem holding duration, icon, name and URL. Relative segment
 * names are prefixed with baseUrl.
 */
package tv.solvinia.mytvonline.exolib.metadata;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class M3UParser {

    public static final String EXT_M3U = "#EXTM3U";
    public static final String EXT_PLAYLIST_NAME = "#PLAYLIST";

    public static final String EXT_X_VERSION = "#EXT-X-VERSION";
    public static final String EXT_X_TARGETDURATION = "#EXT-X-TARGETDURATION";
    public static final String EXT_X_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE";

    public static final String EXT_X_KEY = "#EXT-X-KEY";

    public static final String EXT_X_START_DATE = "#EXT-X-START-DATE";
    public static final String EXT_PLAYBACK_POSITION = "#EXT-PLAYBACK-POSITION";
    public static final String EXT_PLAYBACK_TIME = "#EXT-PLAYBACK-TIME";

    public static final String EXT_ENDLIST = "#EXT-X-ENDLIST";

    public static final String EXT_INF = "#EXTINF";
    public static final String EXT_GRP = "#EXTGRP";
    public static final String EXT_URL = "http://";
    public static final String EXT_LOGO = "tvg-logo";

    public final String baseUrl;

    public M3UParser() {
        this.baseUrl = "";
    }

    public M3UParser(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Checks a key attribute string such as "METHOD=X,URI=y". The key is the text before the first
     * '=', and the value runs up to the next comma or the end. Text without '=' gives false.
     */
    public static boolean isLockKey(String data) {
        int index = data.indexOf('=');
        if (index == -1) {
            return false;
        }
        String key = data.substring(0, index);
        String value;

        int nextIndex = data.indexOf(',', index);
        if (nextIndex == -1) {
            value = data.substring(index + 1);
        } else {
            value = data.substring(index + 1, nextIndex);
        }
        return "METHOD".equals(key) && "SolviniaRecLock".equals(value);
    }

    public String convertStreamToString(InputStream is) {
        try {
            // The \A delimiter matches only at the start of input, so the single token is the
            // whole stream. An empty stream has no token and throws, which is returned as "".
            return new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
            return "";
        }
    }

    public M3UPlaylist parseFile(InputStream in) throws FileNotFoundException {

        M3UPlaylist rv = new M3UPlaylist();
        List<M3UItem> itemList = new ArrayList<>();
        // Splitting on the tag makes each chunk after the first begin with that entry's
        // attributes, then its title and URL.
        String[] lines = convertStreamToString(in).split(EXT_INF+":");

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(EXT_M3U)) {
                String[] header = lines[i].split("\n");
                for (String tmp : header) {

                    if (tmp.contains(EXT_PLAYLIST_NAME)) {
                        // When a line has #PLAYLIST, the name is the text after the tag with
                        // colons removed. Every line without it resets the name, so the last
                        // header line processed decides it.
                        String string = tmp.substring(7, tmp.indexOf(EXT_PLAYLIST_NAME));
                        rv.setName(tmp
                                .substring(tmp.indexOf(EXT_PLAYLIST_NAME) + EXT_PLAYLIST_NAME.length())
                                .replace(":", ""));
                        rv.setParams(string);
                    } else {
                        rv.setName("Noname Playlist");
                        rv.setParams("No Params");
                    }

                    if (tmp.contains(EXT_X_VERSION)) {
                        // The value starts after the first ':' found at or after the tag's length.
                        // Example: "#EXT-X-VERSION:4" has its colon at 14, giving "4". Only the
                        // first matching tag per line is stored, and a repeated tag overwrites the
                        // earlier one.
                        String string = tmp.substring(tmp.indexOf(":", EXT_X_VERSION.length()) + 1).trim();
                        rv.headers.put(EXT_X_VERSION, string);
                    } else if (tmp.contains(EXT_X_KEY)) {
                        String string = tmp.substring(tmp.indexOf(":", EXT_X_KEY.length()) + 1).trim();
                        rv.headers.put(EXT_X_KEY, string);
                    } else if (tmp.contains(EXT_GRP)) {
                        String string = tmp.substring(tmp.indexOf(":", EXT_GRP.length()) + 1).trim();
                        rv.headers.put(EXT_GRP, string);
                    } else if (tmp.contains(EXT_X_START_DATE)) {
                        String string = tmp.substring(tmp.indexOf(":", EXT_X_START_DATE.length()) + 1).trim();
                        rv.headers.put(EXT_X_START_DATE, string);
                    } else if (tmp.contains(EXT_PLAYBACK_POSITION)) {
                        String string = tmp.substring(tmp.indexOf(":", EXT_PLAYBACK_POSITION.length()) + 1).trim();
                        rv.headers.put(EXT_PLAYBACK_POSITION, string);
                    } else if (tmp.contains(EXT_PLAYBACK_TIME)) {
                        String string = tmp.substring(tmp.indexOf(":", EXT_PLAYBACK_TIME.length()) + 1).trim();
                        rv.headers.put(EXT_PLAYBACK_TIME, string);
                    }
                }
            } else {
                M3UItem tmp = new M3UItem();
                // inf[0] holds the duration and attributes, and inf[1] holds the title and URL.
                // Commas inside a title would shift these parts.
                String[] inf = lines[i].split(","); // duration + title/icon + url
                if (inf[0].contains(EXT_LOGO)) {
                    // Example: ":-1 tvg-logo=\"a.png\"" gives duration "-1 ", which parses as
                    // -1.0, and icon "a.png". A non-numeric duration throws out of parseFile,
                    // because this part is outside the try.
                    String duration = inf[0].substring(0, inf[0].indexOf(EXT_LOGO)).replace(":","").replace("\n","");
                    String icon = inf[0].substring(inf[0].indexOf(EXT_LOGO) + EXT_LOGO.length()).replace("=","").replace("\"","").replace("\n","");
                    tmp.setDuration(duration);
                    tmp.setIcon(icon);
                } else {
                    tmp.setDuration(inf[0].replace(":","").replace("\n",""));
                    tmp.setIcon("");
                }
                try {
                    if(inf[1].contains(EXT_URL)) { // find title + url
                        String url = inf[1].substring(inf[1].indexOf(EXT_URL)).replace("\n","").replace("\r","");
                        tmp.setName(inf[1].substring(0, inf[1].indexOf(EXT_URL)).replace("\n",""));
                        tmp.setUrl(url);
                    } else { // find only url's ts chunks
                        // Keeps the text through ".ts" without colons or newlines. Example:
                        // "\nseg1.ts\n" gives "seg1.ts", which is used as the name and, after
                        // baseUrl, as the URL.
                        String string = inf[1].substring(0, inf[1].indexOf(".ts") + 3).replace(":", "").replace("\n", "");
                        tmp.setUrl(baseUrl + string);
                        tmp.setName(string);
                    }
                } catch(Exception e) {
                    Log.e("Google", "Error: " + e.fillInStackTrace());
                }

                itemList.add(tmp);
            }
        }

        rv.setItems(itemList);
        return rv;
    }
}
