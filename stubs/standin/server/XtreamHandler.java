// Part of the IPTV server stand-in: the Xtream Codes API (player_api.php, xmltv.php, get.php) over the catalogue, and its posters.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import standin.tmdb.TmdbRoutes;

/** Every answer needs the username and password of an account of the data file; the posters are open to all. */
class XtreamHandler implements HttpHandler {
    static final String POSTERS = "/images/";
    private final Catalog mCatalog;

    XtreamHandler(Catalog catalog) {
        mCatalog = catalog;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = LocalServer.query(ex);
        JsonObject user = mCatalog.user(q.get("username"), q.get("password"));
        String path = ex.getRequestURI().getPath();
        String action = q.get("action");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (user == null) {
            if (path.equals("/player_api.php") && action == null) {
                LocalServer.sendText(ex, 200, "application/json", "{\"user_info\":{\"auth\":0}}");
            } else {
                LocalServer.sendText(ex, 401, "text/plain", "Unauthorized");
            }
        } else if (path.equals("/xmltv.php")) {
            LocalServer.sendText(ex, 200, "application/xml", mCatalog.xmltv());
        } else if (path.equals("/get.php")) {
            LocalServer.sendText(ex, 200, "audio/x-mpegurl", m3u(base, user, "m3u8".equals(q.get("output")) ? "m3u8" : "ts"));
        } else if (action == null) {
            LocalServer.sendText(ex, 200, "application/json", login(user, ex).toString());
        } else {
            JsonElement answer = answer(action, q, base);
            if (answer == null) {
                LocalServer.sendText(ex, 404, "text/plain", "Unknown action");
            } else {
                LocalServer.sendText(ex, 200, "application/json", answer.toString());
            }
        }
    }

    private JsonObject login(JsonObject user, HttpExchange ex) {
        JsonObject info = new JsonObject();
        info.addProperty("username", user.get("username").getAsString());
        info.addProperty("password", user.get("password").getAsString());
        info.addProperty("message", "");
        info.addProperty("auth", 1);
        info.addProperty("status", user.get("status").getAsString());
        info.addProperty("exp_date", user.get("exp_date").getAsString());
        // is_trial and active_cons are fixed at "0" for every account here, whereas the real API
        // reports in active_cons how many connections the account currently has open.
        info.addProperty("is_trial", "0");
        info.addProperty("active_cons", "0");
        info.addProperty("max_connections", user.get("max_connections").getAsString());
        JsonArray formats = new JsonArray();
        formats.add("m3u8");
        formats.add("ts");
        info.add("allowed_output_formats", formats);
        JsonObject server = new JsonObject();
        server.addProperty("url", "127.0.0.1");
        server.addProperty("port", String.valueOf(ex.getLocalAddress().getPort()));
        server.addProperty("server_protocol", "http");
        server.addProperty("timezone", mCatalog.root.get("timezone").getAsString());
        long now = System.currentTimeMillis() / 1000;
        server.addProperty("timestamp_now", now);
        server.addProperty("time_now", Catalog.format("yyyy-MM-dd HH:mm:ss", now));
        JsonObject root = new JsonObject();
        root.add("user_info", info);
        root.add("server_info", server);
        return root;
    }

    private JsonElement answer(String action, Map<String, String> q, String base) {
        String category = q.get("category_id");
        switch (action) {
            case "get_live_categories":
                return categories("live");
            case "get_vod_categories":
                return categories("vod");
            case "get_series_categories":
                return categories("series");
            case "get_live_streams":
                return streams("live", category, base);
            case "get_vod_streams":
                return streams("vod", category, base);
            case "get_series":
                return streams("series", category, base);
            case "get_vod_info":
                return vodInfo(mCatalog.item("vod", q.get("vod_id")), base);
            case "get_series_info":
                return seriesInfo(mCatalog.item("series", q.get("series_id")));
            case "get_short_epg":
            case "get_simple_data_table":
                JsonObject channel = mCatalog.item("live", q.get("stream_id"));
                if (channel == null) {
                    return null;
                }
                return epg(channel, action.equals("get_short_epg"), q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 4);
            default:
                return null;
        }
    }

    private JsonArray categories(String kind) {
        JsonArray list = new JsonArray();
        for (JsonElement e : mCatalog.categories(kind)) {
            JsonObject c = new JsonObject();
            c.addProperty("category_id", e.getAsJsonObject().get("id").getAsString());
            c.addProperty("category_name", e.getAsJsonObject().get("name").getAsString());
            c.addProperty("parent_id", 0);
            list.add(c);
        }
        return list;
    }

    private JsonArray streams(String kind, String category, String base) {
        JsonArray list = new JsonArray();
        int num = 0;
        for (JsonObject item : mCatalog.items(kind, category)) {
            JsonObject s = new JsonObject();
            s.addProperty("num", ++num);
            s.addProperty("name", item.get("name").getAsString());
            String id = item.get("id").getAsString();
            if (kind.equals("series")) {
                s.addProperty("series_id", item.get("id").getAsInt());
                s.addProperty("cover", poster(base, item));
                copyDetails(item, s);
                s.addProperty("releaseDate", item.get("year").getAsString() + "-01-01");
                // last_modified is made up from 1700000000 plus the series id here, not taken from
                // any edit time in the data.
                s.addProperty("last_modified", String.valueOf(1700000000 + item.get("id").getAsInt()));
                s.add("backdrop_path", new JsonArray());
                s.addProperty("youtube_trailer", "");
                s.addProperty("episode_run_time", String.valueOf(item.get("duration").getAsInt() / 60));
            } else if (kind.equals("vod")) {
                s.addProperty("stream_type", "movie");
                s.addProperty("stream_id", item.get("id").getAsInt());
                s.addProperty("stream_icon", poster(base, item));
                s.addProperty("rating", item.get("rating").getAsString());
                s.addProperty("added", item.get("added").getAsString());
                s.addProperty("container_extension", item.get("ext").getAsString());
                s.addProperty("tmdb_id", item.get("tmdb_id").getAsString());
            } else {
                s.addProperty("stream_type", Catalog.isRadio(item) ? "radio_streams" : "live");
                s.addProperty("stream_id", item.get("id").getAsInt());
                s.addProperty("stream_icon", "");
                s.addProperty("epg_channel_id", item.get("epg_id").getAsString());
                // added is the same fixed timestamp for every channel here, whereas the real API
                // gives the time each stream was added.
                s.addProperty("added", "1700000000");
                s.addProperty("tv_archive", Catalog.archiveDays(item) > 0 ? 1 : 0);
                s.addProperty("tv_archive_duration", Catalog.archiveDays(item));
                s.addProperty("direct_source", "");
            }
            s.addProperty("category_id", item.get("category").getAsString());
            list.add(s);
        }
        return list;
    }

    /** The address of the item's poster on this server, from its "poster" in the data ("" without one). */
    private static String poster(String base, JsonObject item) {
        return item.has("poster") ? base + POSTERS + item.get("poster").getAsString() : "";
    }

    /** A poster the data names, as a plain picture of one colour; 404 for other names. */
    void poster(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(POSTERS.length());
        for (String kind : new String[]{"vod", "series"}) {
            for (JsonObject item : mCatalog.items(kind, null)) {
                if (item.has("poster") && item.get("poster").getAsString().equals(name)) {
                    // Any poster the data names is answered with a generated plain picture of one
                    // colour at 120x180, not a stored image, so every known name gets a picture
                    // and names the data does not list get a 404.
                    LocalServer.send(ex, 200, "image/jpeg", TmdbRoutes.picture(120, 180, name));
                    return;
                }
            }
        }
        LocalServer.sendText(ex, 404, "text/plain", "Not found");
    }

    private static void copyDetails(JsonObject item, JsonObject to) {
        to.addProperty("plot", item.get("plot").getAsString());
        to.addProperty("cast", item.get("cast").getAsString());
        to.addProperty("director", item.get("director").getAsString());
        to.addProperty("genre", item.get("genre").getAsString());
        to.addProperty("rating", item.get("rating").getAsString());
        to.addProperty("tmdb_id", item.get("tmdb_id").getAsString());
    }

    private static JsonObject vodInfo(JsonObject item, String base) {
        if (item == null) {
            return null;
        }
        JsonObject info = new JsonObject();
        info.addProperty("name", item.get("name").getAsString());
        info.addProperty("movie_image", poster(base, item));
        copyDetails(item, info);
        info.addProperty("releasedate", item.get("year").getAsString() + "-01-01");
        info.addProperty("duration_secs", item.get("duration").getAsInt());
        info.addProperty("youtube_trailer", "");
        info.add("backdrop_path", new JsonArray());
        JsonObject data = new JsonObject();
        data.addProperty("stream_id", item.get("id").getAsInt());
        data.addProperty("name", item.get("name").getAsString());
        data.addProperty("added", item.get("added").getAsString());
        data.addProperty("category_id", item.get("category").getAsString());
        data.addProperty("container_extension", item.get("ext").getAsString());
        JsonObject root = new JsonObject();
        root.add("info", info);
        root.add("movie_data", data);
        return root;
    }

    /** Episode ids are the series id * 1000 + season * 100 + episode number. */
    static JsonObject seriesInfo(JsonObject item) {
        if (item == null) {
            return null;
        }
        JsonArray seasons = new JsonArray();
        JsonObject episodes = new JsonObject();
        JsonArray list = item.getAsJsonArray("seasons");
        for (int s = 1; s <= list.size(); s++) {
            JsonArray titles = list.get(s - 1).getAsJsonArray();
            JsonObject season = new JsonObject();
            season.addProperty("air_date", (item.get("year").getAsInt() + s - 1) + "-01-01");
            season.addProperty("episode_count", titles.size());
            season.addProperty("id", item.get("id").getAsInt() * 10 + s);
            season.addProperty("name", "Season " + s);
            season.addProperty("season_number", s);
            season.addProperty("cover", "");
            season.addProperty("cover_big", "");
            seasons.add(season);
            JsonArray eps = new JsonArray();
            for (int e = 1; e <= titles.size(); e++) {
                JsonObject ep = new JsonObject();
                ep.addProperty("id", String.valueOf(item.get("id").getAsInt() * 1000 + s * 100 + e));
                ep.addProperty("episode_num", e);
                ep.addProperty("title", titles.get(e - 1).getAsString());
                ep.addProperty("container_extension", item.get("ext").getAsString());
                ep.addProperty("season", s);
                JsonObject info = new JsonObject();
                info.addProperty("movie_image", "");
                info.addProperty("plot", titles.get(e - 1).getAsString() + ": episode " + e + " of " + item.get("name").getAsString() + ".");
                info.addProperty("rating", item.get("rating").getAsString());
                info.addProperty("name", titles.get(e - 1).getAsString());
                info.addProperty("duration_secs", item.get("duration").getAsInt());
                ep.add("info", info);
                eps.add(ep);
            }
            episodes.add(String.valueOf(s), eps);
        }
        JsonObject info = new JsonObject();
        info.addProperty("name", item.get("name").getAsString());
        copyDetails(item, info);
        JsonObject root = new JsonObject();
        root.add("seasons", seasons);
        root.add("info", info);
        root.add("episodes", episodes);
        return root;
    }

    /** Short: the next `limit` programmes from now. Table: the archive days (or one day) back to a day ahead. */
    private static JsonObject epg(JsonObject channel, boolean isShort, int limit) {
        long now = System.currentTimeMillis() / 1000;
        long slot = Catalog.slot(channel);
        List<Long> starts = isShort ? Catalog.programmes(channel, now, now + limit * slot)
                : Catalog.programmes(channel, now - Math.max(1, Catalog.archiveDays(channel)) * 86400L, now + 86400);
        JsonArray listings = new JsonArray();
        for (long start : starts) {
            if (isShort && listings.size() >= limit) {
                break;
            }
            JsonObject p = new JsonObject();
            p.addProperty("id", channel.get("id").getAsString() + start);
            p.addProperty("epg_id", channel.get("id").getAsString());
            p.addProperty("title", b64(Catalog.title(channel, start)));
            p.addProperty("lang", "en");
            p.addProperty("start", Catalog.format("yyyy-MM-dd HH:mm:ss", start));
            p.addProperty("end", Catalog.format("yyyy-MM-dd HH:mm:ss", start + slot));
            p.addProperty("description", b64(Catalog.description(channel, start)));
            p.addProperty("channel_id", channel.get("epg_id").getAsString());
            p.addProperty("start_timestamp", String.valueOf(start));
            p.addProperty("stop_timestamp", String.valueOf(start + slot));
            if (!isShort) {
                p.addProperty("now_playing", start <= now && now < start + slot ? 1 : 0);
                p.addProperty("has_archive", start + slot <= now && Catalog.archiveDays(channel) > 0
                        && start >= now - Catalog.archiveDays(channel) * 86400L ? 1 : 0);
            }
            listings.add(p);
        }
        JsonObject root = new JsonObject();
        root.add("epg_listings", listings);
        return root;
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private String m3u(String base, JsonObject user, String ext) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        String cred = user.get("username").getAsString() + "/" + user.get("password").getAsString() + "/";
        for (JsonObject ch : mCatalog.items("live", null)) {
            sb.append("#EXTINF:-1 tvg-id=\"").append(ch.get("epg_id").getAsString()).append("\" tvg-name=\"")
                    .append(ch.get("name").getAsString()).append("\" group-title=\"").append(categoryName("live", ch))
                    .append("\",").append(ch.get("name").getAsString()).append('\n')
                    .append(base).append("/live/").append(cred).append(ch.get("id").getAsString()).append('.').append(ext).append('\n');
        }
        for (JsonObject vod : mCatalog.items("vod", null)) {
            sb.append("#EXTINF:-1 group-title=\"").append(categoryName("vod", vod)).append("\",").append(vod.get("name").getAsString())
                    .append('\n').append(base).append("/movie/").append(cred).append(vod.get("id").getAsString()).append('.')
                    .append(vod.get("ext").getAsString()).append('\n');
        }
        return sb.toString();
    }

    private String categoryName(String kind, JsonObject item) {
        for (JsonElement e : mCatalog.categories(kind)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(item.get("category").getAsString())) {
                return e.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }
}
