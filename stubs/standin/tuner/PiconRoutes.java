// Stand-in for the firmware host's picon archive (http://firmware.example/etc/picon.zip): a route of the local server.
package standin.tuner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import standin.server.LocalServer;

/**
 * The archive PiconManager unpacks: the folder "logos/", "snp-index" with a line "<key>=<logo>" for each service of the
 * terrestrial broadcast (stubs/data/dvb-t.txt; the key is the service name as PiconManager looks it up)
 * and "logos/<logo>.png", a plain one-colour picture. It is as new as the data file: a request with
 * If-Modified-Since not older than that gets 304.
 */
public final class PiconRoutes implements HttpHandler {
    static final String PATH = "/etc/picon.zip";
    private static boolean sAdded;

    private final File mData;

    private PiconRoutes(File data) {
        mData = data;
    }

    public static synchronized void register(LocalServer server) {
        if (!sAdded) {
            server.addHandler(PATH, new PiconRoutes(new File(server.getDataDir(), "dvb-t.txt")));
            sAdded = true;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            LocalServer.sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        long modified = mData.lastModified() / 1000 * 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && http.parse(since).getTime() >= modified) {
                LocalServer.send(exchange, 304, "application/zip", new byte[0]);
                return;
            }
        } catch (java.text.ParseException e) {
            // not a date: the whole archive
        }
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
        LocalServer.send(exchange, 200, "application/zip", archive());
    }

    private byte[] archive() throws IOException {
        Map<String, String> index = new LinkedHashMap<>();
        for (String line : Files.readAllLines(mData.toPath(), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+", 6);
            if (!line.startsWith("#") && w.length == 6) {
                index.putIfAbsent(key(w[5]), w[3] + "_" + w[1] + "_" + w[2]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("logos/"));
            zip.closeEntry();
            StringBuilder snp = new StringBuilder();
            for (Map.Entry<String, String> e : index.entrySet()) {
                snp.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                BufferedImage logo = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((e.getKey().hashCode() & 0xFF) / 256f, 0.5f, 0.8f);
                for (int y = 0; y < logo.getHeight(); y++) {
                    for (int x = 0; x < logo.getWidth(); x++) {
                        logo.setRGB(x, y, rgb);
                    }
                }
                zip.putNextEntry(new ZipEntry("logos/" + e.getValue() + ".png"));
                ImageIO.write(logo, "png", zip);
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("snp-index"));
            zip.write(snp.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The name as PiconManager.getPiconPath turns it into a key. */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT).replace("&", "and").replace("*", "star").replace("+", "plus")
                .replaceAll("[^a-z0-9]", "");
    }
}
