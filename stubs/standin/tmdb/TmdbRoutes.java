// Stand-in for the TMDB v3 web API and its image host: the routes the app calls, answered from the data in stubs/data/tmdb.
package standin.tmdb;

import android.os.SystemProperties;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.server.LocalServer;
import tv.solvinia.mytvonline.vod.tmdb.domain.API;

public final class TmdbRoutes implements HttpHandler {
    static final String PREFIX = "/tmdb/3";
    /** The image host's path; the app reaches it at http://image.tmdb.org through the HTTP proxy setting. */
    static final String IMAGES = "/t/p/original";
    private static boolean sAdded;

    /** Results per page of /discover/movie. */
    static final int PAGE_SIZE = 2;

    /** An HTTP status with its JSON body. */
    public static final class Answer {
        public final int status;
        public final String body;

        Answer(int status, JsonElement body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    private final JsonArray movies;
    private final JsonArray tv;
    /** The image paths the data names (its "..._path" values). */
    private final Set<String> imagePaths = new HashSet<>();

    public TmdbRoutes(File dataDir) throws IOException {
        movies = read(new File(dataDir, "movie.json"));
        tv = read(new File(dataDir, "tv.json"));
        addImagePaths(movies);
        addImagePaths(tv);
    }

    /**
     * Adds the routes to the local server once and points the app's TMDB setting at them (the
     * setting is read when the app first calls TMDB).
     */
    public static synchronized void register(LocalServer server) {
        if (!sAdded) {
            try {
                TmdbRoutes routes = new TmdbRoutes(new File(server.getDataDir(), "tmdb"));
                server.addHandler(PREFIX + "/", routes);
                // Only the original size is routed. The real image host also serves sizes such as
                // w500 and the stored picture itself. Here each path the data names gets the same
                // one-colour 120×180 JPEG from picture, and any other path gets 404.
                server.addHandler(IMAGES + "/", routes::image);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sAdded = true;
        }
        SystemProperties.set(API.BASE_URL_PROPERTY, server.getBaseUrl() + PREFIX);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Answer answer = "GET".equals(exchange.getRequestMethod())
                ? get(path, LocalServer.query(exchange)) : error(405, 3, "Method not allowed.");
        LocalServer.sendText(exchange, answer.status, "application/json;charset=utf-8", answer.body);
    }

    /** A plain placeholder picture of one colour for each image path of the data, 404 for others. */
    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(IMAGES.length());
        if (!imagePaths.contains(path)) {
            LocalServer.sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        LocalServer.send(exchange, 200, "image/jpeg", picture(120, 180, path));
    }

    /** A JPEG of one colour, the colour taken from the name of what it stands for. */
    public static byte[] picture(int width, int height, String name) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, name.hashCode() & 0x7F7F7F);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", jpeg);
        return jpeg.toByteArray();
    }

    private void addImagePaths(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) addImagePaths(item);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
                if (field.getKey().endsWith("_path") && field.getValue().isJsonPrimitive()) {
                    imagePaths.add(field.getValue().getAsString());
                } else {
                    addImagePaths(field.getValue());
                }
            }
        }
    }

    private static JsonArray read(File file) throws IOException {
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, JsonArray.class);
        }
    }

    /** Answers a GET of path (the part after ".../3") with its query parameters. */
    public Answer get(String path, Map<String, String> query) {
        String key = query.get("api_key");
        // Any non-empty api_key is accepted. The real API checks the key and answers status_code 7
        // for an unknown one.
        if (key == null || key.isEmpty()) {
            return error(401, 7, "Invalid API key: You must be granted a valid key.");
        }
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        switch (p[0]) {
            case "configuration":
                JsonObject images = new JsonObject();
                // The real configuration answer also carries secure_base_url, the poster and
                // backdrop size lists and change_keys; this stub gives only base_url.
                images.addProperty("base_url", "http://image.tmdb.org/t/p/");
                JsonObject config = new JsonObject();
                config.add("images", images);
                return new Answer(200, config);
            case "discover":
                return p.length == 2 && "movie".equals(p[1]) ? discover(query) : notFound();
            case "search":
                return p.length == 2 ? search(p[1], query.get("query")) : notFound();
            case "find":
                return p.length == 2 ? find(p[1], query.get("external_source")) : notFound();
            case "movie":
            case "tv":
                return title(p);
            default:
                return notFound();
        }
    }

    private Answer discover(Map<String, String> query) {
        // Only with_cast filters, and other discover parameters are ignored. Without with_cast,
        // parse gives -1 and nothing matches, where the real API returns popular movies.
        int cast = parse(query.get("with_cast"));
        int page = Math.max(1, parse(query.get("page")));
        JsonArray found = new JsonArray();
        for (JsonElement m : movies) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("cast")) {
                if (c.getAsJsonObject().get("id").getAsInt() == cast) {
                    found.add(summary(m.getAsJsonObject(), "title"));
                    break;
                }
            }
        }
        // Pages hold PAGE_SIZE (2) results, where the real API holds 20; for example, 5 matches
        // give (5+1)/2 = 3 pages.
        int totalPages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            results.add(found.get(i));
        }
        return page(page, totalPages, found.size(), results);
    }

    private Answer search(String category, String text) {
        JsonArray all = "movie".equals(category) ? movies : "tv".equals(category) ? tv : null;
        if (all == null) return notFound();
        String name = "movie".equals(category) ? "title" : "name";
        String needle = text == null ? "" : text.toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            if (!needle.isEmpty() && o.get(name).getAsString().toLowerCase(Locale.ROOT).contains(needle)) {
                results.add(summary(o, name));
            }
        }
        // The real search pages its results 20 at a time and honours page; here every match comes
        // back as page 1 of 1.
        return page(1, 1, results.size(), results);
    }

    private Answer find(String externalId, String source) {
        if (!"imdb_id".equals(source)) {
            return error(422, 47, "The input is not valid.");
        }
        // The real find answer also has person_results, tv_episode_results and tv_season_results,
        // and it accepts other sources such as tvdb_id, which get 422 here.
        JsonObject body = new JsonObject();
        body.add("movie_results", byImdb(movies, externalId, "title"));
        body.add("tv_results", byImdb(tv, externalId, "name"));
        return new Answer(200, body);
    }

    private JsonArray byImdb(JsonArray all, String imdbId, String name) {
        JsonArray results = new JsonArray();
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            if (imdbId.equals(o.get("imdb_id").getAsString())) results.add(summary(o, name));
        }
        return results;
    }

    /** /{movie|tv}/{id}[/images|/credits|/videos|/season/{n}[/episode/{m}]] */
    private Answer title(String[] p) {
        if (p.length < 2) return notFound();
        JsonObject t = byId("movie".equals(p[0]) ? movies : tv, parse(p[1]));
        if (t == null) return notFound();
        JsonObject body = new JsonObject();
        body.addProperty("id", t.get("id").getAsInt());
        if (p.length == 2) {
            // Only these fields are copied; real details carry more, such as genres and
            // backdrop_path, and append_to_response is ignored.
            for (String f : new String[]{"title", "name", "original_title", "original_name", "overview",
                    "vote_average", "runtime", "poster_path", "imdb_id"}) {
                if (t.has(f)) body.add(f, t.get(f));
            }
            return new Answer(200, body);
        }
        switch (p[2]) {
            case "images":
                body.add("backdrops", t.get("backdrops"));
                body.add("posters", t.get("posters"));
                return p.length == 3 ? new Answer(200, body) : notFound();
            case "credits":
                body.add("cast", t.get("cast"));
                return p.length == 3 ? new Answer(200, body) : notFound();
            case "videos":
                body.add("results", t.get("videos"));
                return p.length == 3 ? new Answer(200, body) : notFound();
            case "season":
                return "tv".equals(p[0]) && p.length >= 4 ? season(t, p) : notFound();
            default:
                return notFound();
        }
    }

    private Answer season(JsonObject show, String[] p) {
        JsonObject season = null;
        for (JsonElement s : show.getAsJsonArray("seasons")) {
            if (s.getAsJsonObject().get("season_number").getAsInt() == parse(p[3])) season = s.getAsJsonObject();
        }
        if (season == null) return notFound();
        if (p.length == 4) return new Answer(200, season);
        if (p.length != 6 || !"episode".equals(p[4])) return notFound();
        for (JsonElement e : season.getAsJsonArray("episodes")) {
            if (e.getAsJsonObject().get("episode_number").getAsInt() == parse(p[5])) return new Answer(200, e);
        }
        return notFound();
    }

    private static JsonObject byId(JsonArray all, int id) {
        for (JsonElement e : all) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject summary(JsonObject o, String name) {
        JsonObject s = new JsonObject();
        s.add("id", o.get("id"));
        s.add(name, o.get(name));
        String original = "title".equals(name) ? "original_title" : "original_name";
        if (o.has(original)) s.add(original, o.get(original));
        s.add("overview", o.get("overview"));
        s.add("poster_path", o.get("poster_path"));
        return s;
    }

    private static Answer page(int page, int totalPages, int totalResults, JsonArray results) {
        JsonObject body = new JsonObject();
        body.addProperty("page", page);
        body.add("results", results);
        body.addProperty("total_pages", totalPages);
        body.addProperty("total_results", totalResults);
        return new Answer(200, body);
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Answer notFound() {
        return error(404, 34, "The resource you requested could not be found.");
    }

    private static Answer error(int status, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status_code", code);
        body.addProperty("status_message", message);
        body.addProperty("success", false);
        return new Answer(status, body);
    }
}
