// Stand-in for the OpenSubtitles client library (com.drabelia.asyncsubtitles): the called members, over a small JSON-over-HTTP protocol (stubs/standin/subtitles).
package com.drabelia.asyncsubtitles;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests run one at a time on a background thread; the answers reach the callback on the main
 * thread. The server is read from the system property persist.sys.mol.subtitle_url.
 */
public class AsyncSubtitles {
    public static final String BASE_URL_PROPERTY = "persist.sys.mol.subtitle_url";
    private static final String DEFAULT_URL = "https://api.opensubtitles.org/json";

    public interface SubtitlesInterface {
        void onSubtitlesListFound(List<OSubtitle> subtitles);
        void onSubtitleDownload(DownloadResult result);
        void onError(int type);
        void onLoginFinished(int cmd, OSStatus status, String id, String token);
        void onRegisterFinished(OSStatus status, String email, String username, String password);
    }

    public static class DownloadResult {
        public boolean succeed;
        public String path;
        public OSStatus status;

        @Override
        public String toString() {
            return "DownloadResult{succeed=" + succeed + ", path=" + path + ", status=" + status + "}";
        }
    }

    private final URL base;
    private final SubtitlesInterface callback;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile String token;
    private volatile boolean downloading;
    private ORequest request;
    private String[] languages;

    public AsyncSubtitles(SubtitlesInterface callback) throws MalformedURLException {
        this.base = new URL(SystemProperties.get(BASE_URL_PROPERTY, DEFAULT_URL));
        this.callback = callback;
    }

    /** The caller keeps the password it signed in with, so it is handed back with the status. */
    public void loginBackground(int cmd, String id, String pw) {
        executor.execute(() -> {
            JsonObject answer = call("login", "username", id, "password", pw);
            OSStatus status = status(answer);
            token = OSStatus.OK.equals(status) ? answer.get("token").getAsString() : null;
            main.post(() -> callback.onLoginFinished(cmd, status, id, pw));
        });
    }

    public void logoutBackground() {
        String current = token;
        token = null;
        if (current != null) {
            executor.execute(() -> call("logout", "token", current));
        }
    }

    public void registerBackground(String username, String email, String password) {
        executor.execute(() -> {
            OSStatus status = status(call("register", "username", username, "email", email, "password", password));
            main.post(() -> callback.onRegisterFinished(status, email, username, password));
        });
    }

    public void setNeededParamsToSearch(ORequest request) {
        this.request = request;
    }

    public void setLanguagesArray(String[] languages) {
        this.languages = languages;
    }

    /** Starts a search; false when there is no session or nothing to search for. */
    public boolean getPossibleSubtitle() {
        ORequest r = request;
        String session = token;
        if (r == null || session == null) return false;
        String lang = languages != null ? String.join(",", languages) : "";
        executor.execute(() -> {
            JsonObject answer = call("search", "token", session, "query", r.query,
                    "season", Integer.toString(r.season), "episode", Integer.toString(r.episode),
                    "sublanguageid", lang);
            if (!OSStatus.OK.equals(status(answer))) {
                main.post(() -> callback.onError(status(answer).getCode()));
                return;
            }
            List<OSubtitle> found = new Gson().fromJson(answer.get("data"),
                    new TypeToken<ArrayList<OSubtitle>>() {}.getType());
            main.post(() -> callback.onSubtitlesListFound(found));
        });
        return true;
    }

    public void downloadSubByIdToPath(String id, String path) {
        String session = token;
        downloading = true;
        executor.execute(() -> {
            DownloadResult result = new DownloadResult();
            result.path = path;
            try {
                HttpURLConnection connection = open("download", "token", session, "id", id);
                result.status = OSStatus.parse(connection.getResponseCode() + "");
                if (OSStatus.OK.equals(result.status)) {
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(new File(path))) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    result.succeed = true;
                }
                connection.disconnect();
            } catch (IOException e) {
                result.status = OSStatus.UNAVAILABLE;
            }
            downloading = false;
            main.post(() -> callback.onSubtitleDownload(result));
        });
    }

    public boolean isDownloading() {
        return downloading;
    }

    private static OSStatus status(JsonObject answer) {
        return answer != null && answer.has("status") ? OSStatus.parse(answer.get("status").getAsString())
                : OSStatus.UNAVAILABLE;
    }

    /** The answer of a method, or null when the server cannot be reached. */
    private JsonObject call(String method, String... params) {
        try {
            HttpURLConnection connection = open(method, params);
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            try (java.io.Reader reader = new java.io.InputStreamReader(in, "UTF-8")) {
                return new Gson().fromJson(reader, JsonObject.class);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private HttpURLConnection open(String method, String... params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(encode(params[i + 1]));
        }
        return (HttpURLConnection) new URL(base + "/" + method + query).openConnection();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }
}
