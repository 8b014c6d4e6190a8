// Part of the IPTV server stand-in: the Stalker portal API (stalker_portal/server/load.php) over the catalogue.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A box says who it is with the cookie mac=..., gets a token from stb/handshake and sends it as
 * "Authorization: Bearer" afterwards. The token stands for the account of that MAC, or for the account
 * that stb/do_auth logged in with. Lists come in pages of 14.
 */
class StalkerHandler implements HttpHandler {
    private static final int PAGE = 14;
    private final Catalog mCatalog;
    private final LocalServer mServer;
    /** token -> account */
    private final Map<String, JsonObject> mTokens = new ConcurrentHashMap<>();
    /** token -> MAC, for tokens without an account yet */
    private final Map<String, String> mMacs = new ConcurrentHashMap<>();
    /** "<account>:<movie id>" -> when that account last had a link made for that movie */
    private final Map<String, Long> mPlayed = new ConcurrentHashMap<>();

    StalkerHandler(Catalog catalog, LocalServer server) {
        mCatalog = catalog;
        mServer = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = LocalServer.query(ex);
        String type = q.getOrDefault("type", "");
        String action = q.getOrDefault("action", "");
        if (type.equals("stb") && action.equals("handshake")) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            String mac = cookie(ex, "mac");
            if (mac != null) {
                mMacs.put(token, mac);
                JsonObject user = mCatalog.userByMac(mac);
                if (user != null) {
                    mTokens.put(token, user);
                }
            }
            JsonObject js = new JsonObject();
            js.addProperty("token", token);
            reply(ex, js);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (!mMacs.containsKey(token) && !mTokens.containsKey(token)) {
            LocalServer.sendText(ex, 401, "text/plain", "Authorization failed.");
            return;
        }
        JsonObject user = mTokens.get(token);
        if (type.equals("stb") && action.equals("do_auth")) {
            JsonObject login = mCatalog.user(q.get("login"), q.get("password"));
            if (login != null) {
                mTokens.put(token, login);
            }
            reply(ex, new JsonPrimitive(login != null));
        } else if (type.equals("stb") && action.equals("get_profile")) {
            reply(ex, profile(user));
        } else if (user == null) {
            LocalServer.sendText(ex, 403, "text/plain", "Access denied.");
        } else {
            JsonElement js = answer(type, action, q, user, token);
            if (js == null) {
                LocalServer.sendText(ex, 404, "text/plain", "Unknown action");
            } else {
                reply(ex, js);
            }
        }
    }

    private JsonObject profile(JsonObject user) {
        JsonObject js = new JsonObject();
        if (user == null) {
            // status 2: the portal asks for a login and password
            js.addProperty("status", 2);
            js.addProperty("msg", "Authentication required");
            return js;
        }
        js.addProperty("id", user.get("username").getAsString());
        js.addProperty("mac", user.get("mac").getAsString());
        js.addProperty("status", 0);
        js.addProperty("account_status", user.get("status").getAsString());
        js.addProperty("end_date", user.get("exp_date").getAsString());
        js.addProperty("watchdog_timeout", 120);
        js.addProperty("epg_data_block_period_for_stb", 5);
        js.addProperty("playback_limit", 3);
        js.addProperty("parent_password", user.get("parent_password").getAsString());
        js.addProperty("default_timezone", mCatalog.root.get("timezone").getAsString());
        js.addProperty("timezone_diff", 0);
        return js;
    }

    private JsonElement answer(String type, String action, Map<String, String> q, JsonObject user, String token) {
        String base = mServer.getBaseUrl() + "/stalker_portal/media/";
        switch (type + "/" + action) {
            case "account_info/get_main_info": {
                JsonObject js = new JsonObject();
                js.addProperty("mac", user.get("mac").getAsString());
                js.addProperty("status", user.get("status").getAsString());
                js.addProperty("end_date", user.get("exp_date").getAsString());
                return js;
            }
            case "itv/get_genres":
                return genres("live", false);
            case "itv/get_all_channels":
                return page(channels(false, base), 1, Integer.MAX_VALUE);
            case "radio/get_ordered_list":
                return page(channels(true, base), 1, Integer.MAX_VALUE);
            case "itv/create_link":
            case "vod/create_link":
            case "series/create_link":
            case "tv_archive/create_link": {
                // "<solution> <url>" back with this session's token added to the url
                String cmd = q.getOrDefault("cmd", "");
                String url = cmd.substring(cmd.indexOf(' ') + 1);
                if (url.startsWith("/media/")) {
                    url = base + url.substring("/media/".length());
                }
                if (q.containsKey("series") && !q.get("series").equals("0")) {
                    url = url.replaceFirst("\\.(\\w+)$", "_" + q.get("series") + ".$1");
                }
                if (type.equals("vod")) {
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    mPlayed.put(user.get("username").getAsString() + ":" + name.substring(0, name.indexOf('.')),
                            System.currentTimeMillis());
                }
                JsonObject js = new JsonObject();
                js.addProperty("cmd", "ffmpeg " + url + (url.contains("?") ? "&" : "?") + "play_token=" + token);
                return js;
            }
            case "itv/get_short_epg": {
                JsonObject ch = mCatalog.item("live", q.get("ch_id"));
                int size = Integer.parseInt(q.getOrDefault("size", "10"));
                long now = System.currentTimeMillis() / 1000;
                JsonArray list = new JsonArray();
                if (ch != null) {
                    for (long start : Catalog.programmes(ch, now, now + size * Catalog.slot(ch))) {
                        if (list.size() < size) {
                            list.add(epg(ch, start, now));
                        }
                    }
                }
                return list;
            }
            case "itv/get_epg_info": {
                long now = System.currentTimeMillis() / 1000;
                long period = Long.parseLong(q.getOrDefault("period", "24")) * 3600;
                JsonObject data = new JsonObject();
                for (JsonObject ch : mCatalog.items("live", null)) {
                    JsonArray list = new JsonArray();
                    for (long start : Catalog.programmes(ch, now, now + period)) {
                        list.add(epg(ch, start, now));
                    }
                    data.add(ch.get("id").getAsString(), list);
                }
                JsonObject js = new JsonObject();
                js.add("data", data);
                return js;
            }
            case "epg/get_simple_data_table": {
                JsonObject ch = mCatalog.item("live", q.get("ch_id"));
                if (ch == null) {
                    return null;
                }
                long now = System.currentTimeMillis() / 1000;
                String date = q.getOrDefault("date", Catalog.format("yyyy-MM-dd", now));
                long day = java.time.LocalDate.parse(date).toEpochDay() * 86400;
                List<JsonElement> list = new ArrayList<>();
                int selected = 0;
                for (long start : Catalog.programmes(ch, day, day + 86400)) {
                    if (start <= now && now < start + Catalog.slot(ch)) {
                        selected = list.size() + 1;
                    }
                    list.add(epg(ch, start, now));
                }
                int p = Integer.parseInt(q.getOrDefault("p", "0"));
                if (p <= 0) {
                    // page 0: the page of the programme on now
                    p = selected > 0 ? (selected - 1) / PAGE + 1 : 1;
                }
                JsonObject js = page(list, p, PAGE);
                js.addProperty("selected_item", selected > 0 && (selected - 1) / PAGE + 1 == p ? (selected - 1) % PAGE + 1 : 0);
                return js;
            }
            case "epg/get_week": {
                JsonArray list = new JsonArray();
                long today = Math.floorDiv(System.currentTimeMillis() / 1000, 86400) * 86400;
                for (int d = -7; d <= 2; d++) {
                    JsonObject day = new JsonObject();
                    day.addProperty("f_human", Catalog.format("EEE d MMM", today + d * 86400L));
                    day.addProperty("f_mysql", Catalog.format("yyyy-MM-dd", today + d * 86400L));
                    day.addProperty("today", d == 0 ? 1 : 0);
                    list.add(day);
                }
                return list;
            }
            case "vod/get_categories":
                return genres("vod", true);
            case "series/get_categories":
                return genres("series", true);
            case "vod/get_ordered_list":
            case "series/get_ordered_list":
                return orderedList(type.equals("vod") ? "vod" : "series", q, base, user.get("username").getAsString());
            case "vod/get_abc":
            case "series/get_abc": {
                TreeSet<String> letters = new TreeSet<>();
                for (JsonObject item : mCatalog.items(type, null)) {
                    letters.add(item.get("name").getAsString().substring(0, 1).toUpperCase());
                }
                return filter(letters);
            }
            case "vod/get_years":
            case "series/get_years": {
                TreeSet<String> years = new TreeSet<>();
                for (JsonObject item : mCatalog.items(type, q.get("category"))) {
                    years.add(item.get("year").getAsString());
                }
                return filter(years);
            }
            case "vod/get_genres_by_category_alias":
            case "series/get_genres_by_category_alias": {
                TreeSet<String> genres = new TreeSet<>();
                for (JsonObject item : mCatalog.items(type, q.get("cat_alias"))) {
                    for (String g : item.get("genre").getAsString().split(",\\s*")) {
                        genres.add(g);
                    }
                }
                return filter(genres);
            }
            default:
                return null;
        }
    }

    private static JsonArray filter(TreeSet<String> values) {
        JsonArray list = new JsonArray();
        values.add("*");
        for (String v : values) {
            JsonObject o = new JsonObject();
            o.addProperty("id", v);
            o.addProperty("title", v);
            list.add(o);
        }
        return list;
    }

    private JsonArray genres(String kind, boolean withAll) {
        JsonArray list = new JsonArray();
        if (withAll) {
            JsonObject all = new JsonObject();
            all.addProperty("id", "*");
            all.addProperty("title", "All");
            all.addProperty("censored", 0);
            list.add(all);
        }
        for (JsonElement e : mCatalog.categories(kind)) {
            String id = e.getAsJsonObject().get("id").getAsString();
            boolean hasItems = false;
            for (JsonObject item : mCatalog.items(kind, id)) {
                hasItems |= !Catalog.isRadio(item);
            }
            if (hasItems) {
                JsonObject g = new JsonObject();
                g.addProperty("id", id);
                g.addProperty("title", e.getAsJsonObject().get("name").getAsString());
                g.addProperty("alias", id);
                g.addProperty("censored", 0);
                list.add(g);
            }
        }
        return list;
    }

    private List<JsonElement> channels(boolean radio, String base) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonObject ch : mCatalog.items("live", null)) {
            if (Catalog.isRadio(ch) == radio) {
                JsonObject c = new JsonObject();
                c.addProperty("id", ch.get("id").getAsString());
                c.addProperty("name", ch.get("name").getAsString());
                c.addProperty("number", String.valueOf(list.size() + 1));
                c.addProperty("cmd", "ffrt " + base + ch.get("id").getAsString() + ".ts");
                c.addProperty("tv_genre_id", ch.get("category").getAsString());
                c.addProperty("xmltv_id", ch.get("epg_id").getAsString());
                c.addProperty("logo", "");
                c.addProperty("censored", 0);
                c.addProperty("tv_archive", Catalog.archiveDays(ch) > 0 ? 1 : 0);
                c.addProperty("tv_archive_duration", Catalog.archiveDays(ch) * 24);
                list.add(c);
            }
        }
        return list;
    }

    private static JsonObject epg(JsonObject ch, long start, long now) {
        long stop = start + Catalog.slot(ch);
        JsonObject e = new JsonObject();
        e.addProperty("id", ch.get("id").getAsString() + start);
        e.addProperty("ch_id", ch.get("id").getAsString());
        e.addProperty("time", Catalog.format("yyyy-MM-dd HH:mm:ss", start));
        e.addProperty("time_to", Catalog.format("yyyy-MM-dd HH:mm:ss", stop));
        e.addProperty("duration", stop - start);
        e.addProperty("name", Catalog.title(ch, start));
        e.addProperty("descr", Catalog.description(ch, start));
        e.addProperty("real_id", ch.get("id").getAsString() + "_" + start);
        e.addProperty("category", "");
        e.addProperty("director", "");
        e.addProperty("actor", "");
        e.addProperty("start_timestamp", start);
        e.addProperty("stop_timestamp", stop);
        e.addProperty("t_time", Catalog.format("HH:mm", start));
        e.addProperty("t_time_to", Catalog.format("HH:mm", stop));
        e.addProperty("on_date", Catalog.format("EEE d MMM", start));
        boolean archived = stop <= now && start >= now - Catalog.archiveDays(ch) * 86400L;
        e.addProperty("mark_archive", archived ? 1 : 0);
        e.addProperty("mark_memo", 0);
        e.addProperty("mark_rec", 0);
        return e;
    }

    /**
     * Movies or series of a category page by page, sorted by sortby (added: newest first; name; rating:
     * best first; top: played by the most accounts first, then best rated; last_ended: only those this
     * account has played, the latest first), with hd=1 only those with a file of 720 lines or more; with
     * movie_id a series' seasons, episodes or files, or a movie's files.
     */
    private JsonObject orderedList(String kind, Map<String, String> q, String base, String account) {
        List<JsonElement> list = new ArrayList<>();
        String movieId = q.getOrDefault("movie_id", "0");
        String seasonId = q.getOrDefault("season_id", "0");
        String episodeId = q.getOrDefault("episode_id", "0");
        JsonObject series = movieId.equals("0") ? null : mCatalog.item(kind, movieId.split(":")[0]);
        if (series != null && series.has("seasons")) {
            JsonArray seasons = series.getAsJsonArray("seasons");
            String sid = series.get("id").getAsString();
            if (seasonId.equals("0")) {
                for (int s = 1; s <= seasons.size(); s++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", sid + ":" + s);
                    o.addProperty("season_number", s);
                    o.addProperty("season_name", "Season " + s);
                    o.addProperty("season_original_name", "Season " + s);
                    o.addProperty("video_id", sid);
                    o.addProperty("season_series", seasons.get(s - 1).getAsJsonArray().size());
                    // Every season, episode and file gets one fixed add and modify timestamp here,
                    // where a real portal reports the times stored with each entry.
                    o.addProperty("date_add", "2023-01-01 00:00:00");
                    o.addProperty("date_modify", "2023-01-01 00:00:00");
                    list.add(o);
                }
            } else {
                int s = Integer.parseInt(seasonId.substring(seasonId.indexOf(':') + 1));
                JsonArray titles = seasons.get(s - 1).getAsJsonArray();
                for (int e = 1; e <= titles.size(); e++) {
                    String eid = sid + ":" + s + ":" + e;
                    if (!episodeId.equals("0") && !episodeId.equals(eid)) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("id", eid);
                    String url = base + (series.get("id").getAsInt() * 1000 + s * 100 + e) + "." + series.get("ext").getAsString();
                    if (episodeId.equals("0")) {
                        o.addProperty("name", titles.get(e - 1).getAsString());
                        o.addProperty("season_id", sid + ":" + s);
                        o.addProperty("series_number", e);
                        o.addProperty("series_name", titles.get(e - 1).getAsString());
                        o.addProperty("series_original_name", titles.get(e - 1).getAsString());
                        JsonArray nums = new JsonArray();
                        nums.add(e);
                        o.add("series", nums);
                    } else {
                        o.addProperty("video_id", sid);
                        o.addProperty("series_id", eid);
                        o.addProperty("file_type", "video");
                        o.addProperty("url", url);
                        o.addProperty("languages", "en");
                        o.addProperty("accessed", 1);
                        o.addProperty("status", 1);
                        o.addProperty("name", "HD");
                        o.addProperty("quality", "720");
                        o.addProperty("cmd", "ffmpeg " + url);
                    }
                    o.addProperty("date_add", "2023-01-01 00:00:00");
                    o.addProperty("date_modify", "2023-01-01 00:00:00");
                    list.add(o);
                }
            }
            return page(list, 1, Integer.MAX_VALUE);
        }
        if (series != null) {
            // a movie: one file for each quality it comes in
            String id = series.get("id").getAsString();
            for (int quality : qualities(series)) {
                String url = base + id + "." + series.get("ext").getAsString() + "?quality=" + quality;
                JsonObject o = new JsonObject();
                o.addProperty("id", id + ":" + quality);
                o.addProperty("video_id", id);
                o.addProperty("file_type", "video");
                o.addProperty("url", url);
                o.addProperty("languages", "en");
                o.addProperty("accessed", 1);
                o.addProperty("status", 1);
                o.addProperty("name", quality + "p");
                o.addProperty("quality", quality);
                o.addProperty("cmd", "ffmpeg " + url);
                o.addProperty("date_add", "2023-01-01 00:00:00");
                o.addProperty("date_modify", "2023-01-01 00:00:00");
                list.add(o);
            }
            return page(list, 1, Integer.MAX_VALUE);
        }
        String search = q.getOrDefault("search", "").toLowerCase();
        String abc = q.getOrDefault("abc", "*");
        String year = q.getOrDefault("years", "*");
        String genre = q.getOrDefault("genre", "*");
        List<JsonObject> items = new ArrayList<>(mCatalog.items(kind, q.get("category")));
        if ("added".equals(q.get("sortby"))) {
            items.sort((a, b) -> Long.compare(b.has("added") ? b.get("added").getAsLong() : 0, a.has("added") ? a.get("added").getAsLong() : 0));
        } else if ("name".equals(q.get("sortby"))) {
            items.sort((a, b) -> a.get("name").getAsString().compareToIgnoreCase(b.get("name").getAsString()));
        } else if ("rating".equals(q.get("sortby"))) {
            items.sort((a, b) -> Double.compare(b.get("rating").getAsDouble(), a.get("rating").getAsDouble()));
        } else if ("top".equals(q.get("sortby"))) {
            items.sort((a, b) -> plays(a) != plays(b) ? Long.compare(plays(b), plays(a))
                    : Double.compare(b.get("rating").getAsDouble(), a.get("rating").getAsDouble()));
        } else if ("last_ended".equals(q.get("sortby"))) {
            items.removeIf(item -> !mPlayed.containsKey(account + ":" + item.get("id").getAsString()));
            items.sort((a, b) -> Long.compare(mPlayed.get(account + ":" + b.get("id").getAsString()),
                    mPlayed.get(account + ":" + a.get("id").getAsString())));
        }
        if ("1".equals(q.get("hd"))) {
            items.removeIf(item -> Collections.max(qualities(item)) < 720);
        }
        for (JsonObject item : items) {
            String name = item.get("name").getAsString();
            if ((search.isEmpty() || search.equals("*") || name.toLowerCase().contains(search))
                    && (abc.equals("*") || name.toUpperCase().startsWith(abc))
                    && (year.equals("*") || item.get("year").getAsString().equals(year))
                    && (genre.equals("*") || item.get("genre").getAsString().contains(genre))) {
                list.add(movie(item, kind, base));
            }
        }
        return page(list, Math.max(1, Integer.parseInt(q.getOrDefault("p", "1"))), PAGE);
    }

    /** The number of accounts that have played the movie. */
    private long plays(JsonObject item) {
        return mPlayed.keySet().stream().filter(k -> k.endsWith(":" + item.get("id").getAsString())).count();
    }

    /** The qualities (lines) a movie's files come in: the data's list, else one file of 720. */
    private static List<Integer> qualities(JsonObject item) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : item.has("qualities") ? item.getAsJsonArray("qualities") : new JsonArray()) {
            list.add(e.getAsInt());
        }
        return list.isEmpty() ? List.of(720) : list;
    }

    private static JsonObject movie(JsonObject item, String kind, String base) {
        JsonObject o = new JsonObject();
        String id = item.get("id").getAsString();
        o.addProperty("id", id);
        o.addProperty("name", item.get("name").getAsString());
        o.addProperty("o_name", item.get("name").getAsString());
        o.addProperty("fname", "");
        o.addProperty("description", item.get("plot").getAsString());
        o.addProperty("cost", 0);
        o.addProperty("time", item.get("duration").getAsInt() / 60);
        o.addProperty("censored", 0);
        JsonArray series = new JsonArray();
        if (item.has("seasons")) {
            for (int e = 1; e <= item.getAsJsonArray("seasons").get(0).getAsJsonArray().size(); e++) {
                series.add(e);
            }
        }
        o.add("series", series);
        o.addProperty("category_id", item.get("category").getAsString());
        o.addProperty("director", item.get("director").getAsString());
        o.addProperty("actors", item.get("cast").getAsString());
        o.addProperty("year", item.get("year").getAsString());
        o.addProperty("accessed", 1);
        o.addProperty("status", 1);
        o.addProperty("kinopoisk_id", "");
        o.addProperty("tmdb_id", item.get("tmdb_id").getAsString());
        o.addProperty("age", "12+");
        o.addProperty("rating_kinopoisk", "");
        o.addProperty("rating_imdb", item.get("rating").getAsString());
        o.addProperty("is_series", kind.equals("series") ? 1 : 0);
        o.addProperty("autocomplete_provider", "");
        o.addProperty("fav", 0);
        o.addProperty("screenshot_uri", "");
        o.addProperty("genres_str", item.get("genre").getAsString());
        o.addProperty("cmd", kind.equals("series") ? "" : "ffmpeg /media/" + id + "." + item.get("ext").getAsString());
        o.addProperty("has_files", kind.equals("series") ? 0 : 1);
        o.addProperty("added", Catalog.format("yyyy-MM-dd HH:mm:ss", item.has("added") ? item.get("added").getAsLong() : 1700000000L));
        return o;
    }

    private static JsonObject page(List<JsonElement> list, int p, int size) {
        JsonObject js = new JsonObject();
        js.addProperty("total_items", list.size());
        js.addProperty("max_page_items", Math.min(size, Math.max(list.size(), 1)));
        js.addProperty("cur_page", p);
        JsonArray data = new JsonArray();
        long from = (long) (p - 1) * size;
        for (long i = from; i < Math.min(list.size(), from + size); i++) {
            data.add(list.get((int) i));
        }
        js.add("data", data);
        return js;
    }

    private static void reply(HttpExchange ex, JsonElement js) throws IOException {
        JsonObject root = new JsonObject();
        root.add("js", js);
        LocalServer.sendText(ex, 200, "application/json", root.toString());
    }

    private static String cookie(HttpExchange ex, String name) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                if (c.startsWith(name + "=")) {
                    return URLDecoder.decode(c.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
