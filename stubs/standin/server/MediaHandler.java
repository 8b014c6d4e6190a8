// Part of the IPTV server stand-in: the playlist, XMLTV and the streams (TS and HLS) that the portals' answers point to.
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Live streams are TS on the clock until the client closes them (or an HLS window of three 6 s segments
 * on the clock); movies and episodes are TS files as long as their data says (catch-up and archives
 * 30 s at most), made as they are read, with byte ranges. Xtream paths need the account's username and
 * password, Stalker media a play token.
 */
class MediaHandler implements HttpHandler {
    private final Catalog mCatalog;
    private final LocalServer mServer;

    MediaHandler(Catalog catalog, LocalServer server) {
        mCatalog = catalog;
        mServer = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = LocalServer.query(ex);
        String[] parts = path.substring(1).split("/");
        String name = parts[parts.length - 1];
        String id = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        long now = System.currentTimeMillis() / 1000;
        switch (parts[0]) {
            case "playlist.m3u":
                String m3u = new String(Files.readAllBytes(mCatalog.dataDir.toPath().resolve("playlist.m3u")), StandardCharsets.UTF_8);
                LocalServer.sendText(ex, 200, "audio/x-mpegurl", m3u.replace("{base}", mServer.getBaseUrl()));
                return;
            case "epg.xml":
            case "epg.xml.gz":
                byte[] xml = mCatalog.xmltv().getBytes(StandardCharsets.UTF_8);
                if (name.endsWith(".gz")) {
                    ByteArrayOutputStream gz = new ByteArrayOutputStream();
                    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                        out.write(xml);
                    }
                    LocalServer.send(ex, 200, "application/gzip", gz.toByteArray());
                } else {
                    LocalServer.send(ex, 200, "application/xml", xml);
                }
                return;
            case "hls":
                // /hls/<channel>/<sequence>.ts
                byte[] segment = TsMedia.generate(Long.parseLong(id) * 6, 6);
                sendTs(ex, segment.length, (out, from, to) -> out.write(segment, (int) from, (int) (to + 1 - from)));
                return;
            case "stream":
                // the playlist's own streams: /stream/<name>.<ext>
                if (name.endsWith(".m3u8")) {
                    sendHls(ex, id, now);
                } else if (name.endsWith(".ts")) {
                    sendLive(ex);
                } else {
                    sendFile(ex, movieNamed(id));
                }
                return;
            case "stalker_portal":
                // /stalker_portal/media/<id>.<ext>?play_token=..., as create_link hands them out
                if (!q.containsKey("play_token")) {
                    LocalServer.sendText(ex, 403, "text/plain", "Forbidden");
                } else if (mCatalog.item("live", id) != null) {
                    sendLive(ex);
                } else {
                    // a movie, an episode (the series id and three digits), else the archive (catch-up, 30 s)
                    JsonObject movie = mCatalog.item("vod", id);
                    JsonObject series = id.length() > 3 ? mCatalog.item("series", id.substring(0, id.length() - 3)) : null;
                    if (movie != null || series != null) {
                        sendFile(ex, movie != null ? movie : series);
                    } else {
                        sendFile(ex, 30);
                    }
                }
                return;
            case "streaming":
                // /streaming/timeshift.php?username&password&stream&start=yyyy-MM-dd:HH-mm&duration=minutes
                if (mCatalog.user(q.get("username"), q.get("password")) == null || mCatalog.item("live", q.get("stream")) == null) {
                    LocalServer.sendText(ex, 401, "text/plain", "Unauthorized");
                } else {
                    sendFile(ex, Math.min(30, Integer.parseInt(q.getOrDefault("duration", "1")) * 60));
                }
                return;
            default:
                break;
        }
        // /live|movie|series/<user>/<pass>/<id>.<ext>, /timeshift/<user>/<pass>/<minutes>/<start>/<id>.ts
        JsonObject item = mCatalog.item(parts[0].equals("movie") ? "vod" : "live", id);
        if (parts[0].equals("series") && id.length() > 3) {
            item = mCatalog.item("series", id.substring(0, id.length() - 3));
        }
        if (parts.length < 4 || mCatalog.user(parts[1], parts[2]) == null || item == null) {
            LocalServer.sendText(ex, parts.length >= 4 && mCatalog.user(parts[1], parts[2]) != null ? 404 : 401, "text/plain", "Not found");
        } else if (name.endsWith(".m3u8")) {
            sendHls(ex, id, now);
        } else if (parts[0].equals("live")) {
            sendLive(ex);
        } else if (parts[0].equals("timeshift")) {
            sendFile(ex, 30);
        } else {
            sendFile(ex, item);
        }
    }

    private void sendHls(HttpExchange ex, String id, long now) throws IOException {
        long sequence = now / 6 - 3;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:")
                .append(sequence).append('\n');
        for (long s = sequence; s < sequence + 3; s++) {
            sb.append("#EXTINF:6.000,\n").append(mServer.getBaseUrl()).append("/hls/").append(id).append('/').append(s).append(".ts\n");
        }
        LocalServer.sendText(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
    }

    /** The movie of the playlist's own streams whose name the path gives in lower case with dots for spaces. */
    private JsonObject movieNamed(String name) {
        for (JsonObject movie : mCatalog.items("vod", null)) {
            if (movie.get("name").getAsString().toLowerCase(Locale.ROOT).replace(' ', '.').equals(name)) {
                return movie;
            }
        }
        return null;
    }

    /** A movie's or a series' episode file, as long as its data says. */
    private static void sendFile(HttpExchange ex, JsonObject item) throws IOException {
        if (item == null) {
            LocalServer.sendText(ex, 404, "text/plain", "Not found");
        } else {
            sendFile(ex, item.get("duration").getAsLong());
        }
    }

    private static void sendFile(HttpExchange ex, long seconds) throws IOException {
        sendTs(ex, TsMedia.size(seconds), (out, from, to) -> TsMedia.write(out, seconds, from, to));
    }

    /** A live stream: no length, sent as the clock goes on until the client closes it. */
    private static void sendLive(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : 0);
        if (!"HEAD".equals(ex.getRequestMethod())) {
            try (OutputStream out = ex.getResponseBody()) {
                TsMedia.live(out);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Writes the bytes from to to (inclusive) of a stream. */
    private interface Part {
        void write(OutputStream out, long from, long to) throws IOException;
    }

    /** The whole stream of the given length, or the part a "Range: bytes=from-[to]" header asks for. */
    private static void sendTs(HttpExchange ex, long length, Part part) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        long from = 0;
        long to = length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(r[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                LocalServer.send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(code, "HEAD".equals(ex.getRequestMethod()) ? -1 : to + 1 - from);
        if (!"HEAD".equals(ex.getRequestMethod())) {
            try (OutputStream out = ex.getResponseBody()) {
                part.write(out, from, to);
            }
        }
    }
}
