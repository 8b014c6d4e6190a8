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
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Live streams are 10 s of TS (or an HLS window of three 6 s segments on the clock), files 30 s of TS
 * with byte ranges. Xtream paths need the account's username and password, Stalker media a play token.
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
                sendTs(ex, TsMedia.generate(Long.parseLong(id) * 6, 6));
                return;
            case "stream":
                // the playlist's own streams: /stream/<name>.<ext>
                if (name.endsWith(".m3u8")) {
                    sendHls(ex, id, now);
                } else {
                    sendTs(ex, TsMedia.generate(name.endsWith(".ts") ? now : 0, name.endsWith(".ts") ? 10 : 30));
                }
                return;
            case "stalker_portal":
                // /stalker_portal/media/<id>.<ext>?play_token=..., as create_link hands them out
                if (!q.containsKey("play_token")) {
                    LocalServer.sendText(ex, 403, "text/plain", "Forbidden");
                } else {
                    boolean live = mCatalog.item("live", id) != null;
                    sendTs(ex, TsMedia.generate(live ? now : 0, live ? 10 : 30));
                }
                return;
            case "streaming":
                // /streaming/timeshift.php?username&password&stream&start=yyyy-MM-dd:HH-mm&duration=minutes
                if (mCatalog.user(q.get("username"), q.get("password")) == null || mCatalog.item("live", q.get("stream")) == null) {
                    LocalServer.sendText(ex, 401, "text/plain", "Unauthorized");
                } else {
                    sendTs(ex, TsMedia.generate(0, Math.min(30, Integer.parseInt(q.getOrDefault("duration", "1")) * 60)));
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
            sendTs(ex, TsMedia.generate(now, 10));
        } else {
            sendTs(ex, TsMedia.generate(0, 30));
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

    /** The whole stream, or the part a "Range: bytes=from-[to]" header asks for. */
    private static void sendTs(HttpExchange ex, byte[] ts) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        int from = 0;
        int to = ts.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(r[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + ts.length);
                LocalServer.send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + ts.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = Arrays.copyOfRange(ts, from, to + 1);
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(code, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
        if (!"HEAD".equals(ex.getRequestMethod())) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
