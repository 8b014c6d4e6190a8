// Stand-in for the OpenSubtitles service: accounts, search and download over the JSON protocol of the com.drabelia.asyncsubtitles stand-in, computed from the files in this folder.
package standin.subtitles;

import android.os.SystemProperties;

import com.drabelia.asyncsubtitles.AsyncSubtitles;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.server.LocalServer;

public final class SubtitlesRoutes implements HttpHandler {
    static final String PREFIX = "/subtitles";
    private static boolean sAdded;

    /** An HTTP status with its body and content type. */
    public static final class Answer {
        public final int status;
        public final byte[] body;
        public final String contentType;

        Answer(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private final File dir;
    private final JsonArray accounts;
    private final JsonArray subtitles;
    private final Map<String, String> sessions = new HashMap<>();

    public SubtitlesRoutes(File dir) throws IOException {
        this.dir = dir;
        accounts = read(new File(dir, "accounts.json"));
        subtitles = read(new File(dir, "subtitles.json"));
    }

    /**
     * Adds the service to the local server once, with its files from stubs/standin/subtitles (or the
     * directory in the property standin.subtitles), and points the client's setting at it.
     */
    public static synchronized void register(LocalServer server) {
        if (!sAdded) {
            try {
                server.addHandler(PREFIX + "/", new SubtitlesRoutes(
                        new File(System.getProperty("standin.subtitles", "stubs/standin/subtitles"))));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sAdded = true;
        }
        SystemProperties.set(AsyncSubtitles.BASE_URL_PROPERTY, server.getBaseUrl() + PREFIX);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Answer answer = get(exchange.getRequestURI().getPath().substring(PREFIX.length()), LocalServer.query(exchange));
        LocalServer.send(exchange, answer.status, answer.contentType, answer.body);
    }

    private static JsonArray read(File file) throws IOException {
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, JsonArray.class);
        }
    }

    /** Answers a GET of /{method} with its query parameters. */
    public synchronized Answer get(String method, Map<String, String> q) {
        switch (method.replaceAll("^/+", "")) {
            case "login": {
                JsonObject account = account(q.get("username"));
                if (account == null || !account.get("password").getAsString().equals(q.get("password"))) {
                    return status(401, "401 Unauthorized", null);
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, q.get("username"));
                return status(200, "200 OK", token);
            }
            case "logout":
                sessions.remove(q.get("token"));
                return status(200, "200 OK", null);
            case "register": {
                String user = q.get("username");
                String email = q.get("email");
                String password = q.get("password");
                if (isEmpty(user) || isEmpty(email) || !email.contains("@") || isEmpty(password)) {
                    return status(400, "400 Bad Request", null);
                }
                if (account(user) != null) {
                    return status(409, "409 Conflict", null);
                }
                JsonObject account = new JsonObject();
                account.addProperty("username", user);
                account.addProperty("email", email);
                account.addProperty("password", password);
                // Accounts made here are kept only in memory and never written back to
                // accounts.json, so they are gone when the server restarts, unlike the real
                // service, which keeps them.
                accounts.add(account);
                return status(200, "200 OK", null);
            }
            case "search":
                return sessions.containsKey(q.get("token")) ? search(q) : status(401, "401 Unauthorized", null);
            case "download":
                return sessions.containsKey(q.get("token")) ? download(q.get("id")) : status(401, "401 Unauthorized", null);
            default:
                return status(404, "404 Not Found", null);
        }
    }

    private Answer search(Map<String, String> q) {
        String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        int season = parse(q.get("season"));
        int episode = parse(q.get("episode"));
        String langs = q.getOrDefault("sublanguageid", "");
        List<String> languages = langs.isEmpty() ? null : Arrays.asList(langs.split(","));
        JsonArray data = new JsonArray();
        for (JsonElement e : subtitles) {
            JsonObject s = e.getAsJsonObject();
            boolean name = !query.isEmpty() && s.get("MovieName").getAsString().toLowerCase(Locale.ROOT).contains(query);
            boolean part = season <= 0 || (s.get("SeriesSeason").getAsInt() == season
                    && (episode <= 0 || s.get("SeriesEpisode").getAsInt() == episode));
            boolean language = languages == null || languages.contains(s.get("SubLanguageID").getAsString());
            if (name && part && language) {
                JsonObject r = new JsonObject();
                for (String f : new String[]{"IDSubtitleFile", "SubFileName", "SubLanguageID", "MovieImdbRating"}) {
                    r.add(f, s.get(f));
                }
                data.add(r);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("status", "200 OK");
        body.add("data", data);
        return json(200, body);
    }

    private Answer download(String id) {
        for (JsonElement e : subtitles) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("IDSubtitleFile").getAsString().equals(id)) {
                try {
                    byte[] bytes = Files.readAllBytes(new File(new File(dir, "files"), s.get("File").getAsString()).toPath());
                    return new Answer(200, bytes, "application/x-subrip");
                } catch (IOException ex) {
                    return status(500, "500 Internal Server Error", null);
                }
            }
        }
        return status(404, "404 Not Found", null);
    }

    private JsonObject account(String user) {
        for (JsonElement e : accounts) {
            if (e.getAsJsonObject().get("username").getAsString().equals(user)) return e.getAsJsonObject();
        }
        return null;
    }

    private static Answer status(int code, String status, String token) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        if (token != null) body.addProperty("token", token);
        return json(code, body);
    }

    private static Answer json(int code, JsonObject body) {
        return new Answer(code, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
