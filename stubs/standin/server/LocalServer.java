// Stand-in for the IPTV providers' servers: a small HTTP server on 127.0.0.1 answering from the data in stubs/data.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * One server for the whole process, on a free port of 127.0.0.1. Routes by path prefix; the Xtream Codes
 * API with its posters, the Stalker portal, the playlist, XMLTV and media are added at start, other parts
 * add theirs with addHandler. Data files are read from stubs/data (or the directory in the property
 * standin.data).
 */
public class LocalServer {
    private static LocalServer sInstance;

    private final HttpServer mServer;
    private final Catalog mCatalog;

    private LocalServer(File dataDir) throws IOException {
        mCatalog = new Catalog(dataDir);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.port", 0)), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        XtreamHandler xtream = new XtreamHandler(mCatalog);
        addHandler("/player_api.php", xtream);
        addHandler("/xmltv.php", xtream);
        addHandler("/get.php", xtream);
        addHandler(XtreamHandler.POSTERS, xtream::poster);
        addHandler("/stalker_portal/server/", new StalkerHandler(mCatalog, this));
        MediaHandler media = new MediaHandler(mCatalog, this);
        for (String prefix : new String[]{"/live/", "/movie/", "/series/", "/timeshift/", "/streaming/", "/hls/",
                "/stream/", "/stalker_portal/media/", "/playlist.m3u", "/epg.xml"}) {
            addHandler(prefix, media);
        }
        mServer.start();
    }

    /** Starts the server once for the process and returns it. */
    public static synchronized LocalServer start() {
        if (sInstance == null) {
            try {
                sInstance = new LocalServer(new File(System.getProperty("standin.data", "stubs/data")));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    /** The running server, or null before start(). */
    public static synchronized LocalServer get() {
        return sInstance;
    }

    /** For example http://127.0.0.1:40123 (no trailing slash). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public File getDataDir() {
        return mCatalog.dataDir;
    }

    /** Sends every request whose path starts with pathPrefix to handler (the longest prefix wins). */
    public void addHandler(String pathPrefix, HttpHandler handler) {
        mServer.createContext(pathPrefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void sendText(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
