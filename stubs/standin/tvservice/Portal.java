// Part of the TV service stand-in: the HTTP side of a portal or playlist server (Xtream Codes, Stalker, M3U).
package standin.tvservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import tv.solvinia.formulerlib.model.MolServerInfo;

/**
 * A portal url ending in /c or /c/ is a Stalker portal (its API at .../server/load.php, the box known by
 * its MAC); any other portal url is an Xtream Codes server (player_api.php with the user and password).
 * A playlist is read from the local file the app saved.
 */
class Portal {
    static final int STALKER = 0;
    static final int XTREAM = 1;
    static final int PLAYLIST = 10;

    /** An answer with an HTTP error code, or code 0 and curl code 7 when the server could not be reached. */
    static class HttpError extends IOException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final int dbId;
    final int kind;
    final String url;
    String user;
    String password;
    final String mac;
    private String mToken = "";
    LiveList live;
    /** The account as the portal reports it: status, expiry (epoch seconds), connections. */
    String status = "Active";
    String expiry;
    int maxConnections = 1;
    String profilePath;
    /** From the profile: the portal's time zone and Stalker's timing values. */
    String timezone = "UTC";
    int timezoneDiff;
    int watchdog;
    int epgBlockHours;
    int playbackLimit;

    Portal(MolServerInfo info, String boxMac, String prefixMac) {
        dbId = info.getId();
        String u = info.getUrl() == null ? "" : info.getUrl().trim();
        if (info.getType() == MolServerInfo.TYPE_PLAYLIST) {
            kind = PLAYLIST;
        } else if (u.matches(".*/c/?$")) {
            kind = STALKER;
            u = u.replaceFirst("/c/?$", "");
        } else {
            kind = XTREAM;
            u = u.replaceFirst("/(player_api\\.php|get\\.php).*$", "").replaceFirst("/+$", "");
        }
        url = u;
        user = info.getUserId();
        password = info.getPassword();
        mac = mac(prefixMac, boxMac);
    }

    /**
     * The MAC a portal knows the box by, from the app's prefix setting: the box's last three bytes after
     * 00:1E:B8 (the MAC the app shows) for "default", "none" or no setting, after 00:1A:79 (the prefix of
     * Stalker's own boxes) for "alternate", or after the six hex digits of a custom prefix.
     */
    static String mac(String prefix, String boxMac) {
        String first = prefix == null ? "" : prefix.toUpperCase();
        if (first.equals("ALTERNATE")) {
            first = "001A79";
        } else if (!first.matches("[0-9A-F]{6}")) {
            first = "001EB8";
        }
        return first.replaceAll("(..)(?=.)", "$1:") + boxMac.substring(8);
    }

    static byte[] get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            if (c.getResponseCode() >= 400) {
                throw new HttpError(c.getResponseCode(), url);
            }
        } catch (HttpError e) {
            throw e;
        } catch (IOException e) {
            throw new HttpError(0, e.toString());
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** player_api.php with this account and the given "&key=value" parameters. */
    String xtreamUrl(String params) {
        return url + "/player_api.php?username=" + enc(user) + "&password=" + enc(password) + params;
    }

    /** load.php?type=..&action=.. with this box's cookie and token. */
    byte[] stalker(String type, String action, String params) throws IOException {
        Map<String, String> h = new HashMap<>();
        h.put("Cookie", "mac=" + enc(mac) + "; stb_lang=en; timezone=UTC");
        h.put("Authorization", "Bearer " + mToken);
        return get(url + "/server/load.php?type=" + type + "&action=" + action + params + "&JsHttpRequest=1-xml", h);
    }

    static JsonElement json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    /** Logs in and returns the profile answer, or null when the portal asks for a login. */
    byte[] login() throws IOException {
        if (kind == XTREAM) {
            byte[] body = get(xtreamUrl(""), new HashMap<>());
            JsonObject info = json(body).getAsJsonObject().getAsJsonObject("user_info");
            if (info == null || info.get("auth").getAsInt() != 1) {
                return null;
            }
            status = info.get("status").getAsString();
            expiry = info.has("exp_date") && !info.get("exp_date").isJsonNull() ? info.get("exp_date").getAsString() : null;
            maxConnections = info.has("max_connections") ? info.get("max_connections").getAsInt() : 1;
            JsonObject server = json(body).getAsJsonObject().getAsJsonObject("server_info");
            if (server != null && server.has("timezone")) {
                timezone = server.get("timezone").getAsString();
            }
            return body;
        }
        mToken = json(stalker("stb", "handshake", "")).getAsJsonObject().getAsJsonObject("js").get("token").getAsString();
        if (user != null && !user.isEmpty()) {
            stalker("stb", "do_auth", "&login=" + enc(user) + "&password=" + enc(password));
        }
        byte[] body = stalker("stb", "get_profile", "&hd=1&ver=standin");
        JsonObject js = json(body).getAsJsonObject().getAsJsonObject("js");
        if (js.get("status").getAsInt() == 2) {
            return null;
        }
        status = js.has("account_status") ? js.get("account_status").getAsString() : "Active";
        expiry = js.has("end_date") ? js.get("end_date").getAsString() : null;
        timezone = js.has("default_timezone") ? js.get("default_timezone").getAsString() : timezone;
        timezoneDiff = js.has("timezone_diff") ? js.get("timezone_diff").getAsInt() : 0;
        watchdog = js.has("watchdog_timeout") ? js.get("watchdog_timeout").getAsInt() : 0;
        epgBlockHours = js.has("epg_data_block_period_for_stb") ? js.get("epg_data_block_period_for_stb").getAsInt() : 0;
        playbackLimit = js.has("playback_limit") ? js.get("playback_limit").getAsInt() : 0;
        return body;
    }

    /** Fetches the live groups and channels (playlist: parses the file the app saved). */
    LiveList loadLive(String playlistPath, int dbType) throws IOException {
        LiveList list = new LiveList(dbId, dbType);
        if (kind == PLAYLIST) {
            parseM3u(new String(Files.readAllBytes(new File(playlistPath).toPath()), StandardCharsets.UTF_8), list);
        } else if (kind == XTREAM) {
            Map<String, String> names = new HashMap<>();
            for (JsonElement e : json(get(xtreamUrl("&action=get_live_categories"), new HashMap<>())).getAsJsonArray()) {
                names.put(e.getAsJsonObject().get("category_id").getAsString(), e.getAsJsonObject().get("category_name").getAsString());
            }
            for (JsonElement e : json(get(xtreamUrl("&action=get_live_streams"), new HashMap<>())).getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                LiveList.Channel ch = new LiveList.Channel();
                ch.svcId = s.get("stream_id").getAsLong();
                ch.name = s.get("name").getAsString();
                ch.epgId = s.has("epg_channel_id") && !s.get("epg_channel_id").isJsonNull() ? s.get("epg_channel_id").getAsString() : "";
                ch.radio = s.get("stream_type").getAsString().startsWith("radio");
                ch.archiveDays = s.has("tv_archive_duration") ? s.get("tv_archive_duration").getAsInt() : 0;
                ch.groupId = list.group(names.getOrDefault(s.get("category_id").getAsString(), "Uncategorized")).id;
                ch.url = url + "/live/" + user + "/" + password + "/" + ch.svcId + ".ts";
                list.add(ch);
            }
        } else {
            Map<String, String> names = new HashMap<>();
            for (JsonElement e : json(stalker("itv", "get_genres", "")).getAsJsonObject().getAsJsonArray("js")) {
                names.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("title").getAsString());
            }
            addStalkerChannels(list, json(stalker("itv", "get_all_channels", "")), names, false);
            addStalkerChannels(list, json(stalker("radio", "get_ordered_list", "&p=1")), names, true);
        }
        return list;
    }

    private static void addStalkerChannels(LiveList list, JsonElement answer, Map<String, String> names, boolean radio) {
        JsonArray data = answer.getAsJsonObject().getAsJsonObject("js").getAsJsonArray("data");
        for (JsonElement e : data) {
            JsonObject s = e.getAsJsonObject();
            LiveList.Channel ch = new LiveList.Channel();
            ch.svcId = s.get("id").getAsLong();
            ch.name = s.get("name").getAsString();
            ch.epgId = s.has("xmltv_id") ? s.get("xmltv_id").getAsString() : "";
            ch.radio = radio;
            ch.archiveDays = s.has("tv_archive_duration") ? s.get("tv_archive_duration").getAsInt() / 24 : 0;
            String genre = s.has("tv_genre_id") ? s.get("tv_genre_id").getAsString() : "";
            ch.groupId = list.group(radio ? "Radio" : names.getOrDefault(genre, "Uncategorized")).id;
            ch.url = s.get("cmd").getAsString();
            list.add(ch);
        }
    }

    /**
     * #EXTINF lines with tvg-id, group-title and radio attributes (or a following #EXTGRP line), then
     * the url. Files (.mp4, .mkv, .avi) are VOD and left out. A tvg-id rides in the name as
     * "name\n<tvg-id>id</tvg-id>", which the app splits again.
     */
    static void parseM3u(String text, LiveList list) {
        String title = null;
        String attrs = "";
        String group = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.lastIndexOf(',');
                title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                attrs = comma >= 0 ? line.substring(0, comma) : line;
                group = attr(attrs, "group-title");
            } else if (line.startsWith("#EXTGRP:")) {
                group = line.substring(8).trim();
            } else if (!line.isEmpty() && !line.startsWith("#") && title != null) {
                if (!line.toLowerCase().matches(".*\\.(mp4|mkv|avi)(\\?.*)?$")) {
                    LiveList.Channel ch = new LiveList.Channel();
                    ch.url = line;
                    ch.svcId = line.hashCode() & 0x7FFFFFFFL;
                    ch.epgId = attr(attrs, "tvg-id");
                    ch.name = ch.epgId == null || ch.epgId.isEmpty() ? title : title + "\n<tvg-id>" + ch.epgId + "</tvg-id>";
                    ch.radio = "true".equalsIgnoreCase(attr(attrs, "radio"));
                    ch.groupId = list.group(group == null || group.isEmpty() ? "Uncategorized" : group).id;
                    ch.flags &= ~LiveList.FLAG_OTT;
                    list.add(ch);
                }
                title = null;
            }
        }
    }

    private static String attr(String attrs, String name) {
        int i = attrs.indexOf(name + "=\"");
        if (i < 0) {
            return null;
        }
        int from = i + name.length() + 2;
        int to = attrs.indexOf('"', from);
        return to < 0 ? null : attrs.substring(from, to);
    }

    /** The url to play a channel: Stalker portals make one per request with create_link. */
    String streamUrl(LiveList.Channel ch) throws IOException {
        if (kind != STALKER) {
            return ch.url;
        }
        return cmdUrl(json(stalker("itv", "create_link", "&cmd=" + enc(ch.url))));
    }

    /** The url in a Stalker {"js":{"cmd":"<solution> <url>"}} answer. */
    static String cmdUrl(JsonElement answer) {
        String cmd = answer.getAsJsonObject().getAsJsonObject("js").get("cmd").getAsString().trim();
        return cmd.substring(cmd.indexOf(' ') + 1);
    }
}
