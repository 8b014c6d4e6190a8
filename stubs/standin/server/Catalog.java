// Part of the IPTV server stand-in: the provider's catalogue (stubs/data/iptv.json) and the guide computed from it.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Accounts, categories, live channels, movies and series as the data file lists them. Each channel's
 * guide is a row of slots of "slot" minutes from midnight UTC, the titles taken from "shows" in turn, so
 * every request sees a guide around the current time.
 */
class Catalog {
    final File dataDir;
    final JsonObject root;

    Catalog(File dataDir) throws IOException {
        this.dataDir = dataDir;
        root = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "iptv.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    JsonObject user(String username, String password) {
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equals(username) && u.get("password").getAsString().equals(password)) {
                return u;
            }
        }
        return null;
    }

    JsonObject userByMac(String mac) {
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("mac").getAsString().equalsIgnoreCase(mac)) {
                return u;
            }
        }
        return null;
    }

    /** kind: live, vod or series. */
    JsonArray categories(String kind) {
        return root.getAsJsonArray(kind + "_categories");
    }

    /** The items of a kind, only those of categoryId unless it is empty, "*" or "0". */
    List<JsonObject> items(String kind, String categoryId) {
        List<JsonObject> list = new ArrayList<>();
        boolean all = categoryId == null || categoryId.isEmpty() || categoryId.equals("*") || categoryId.equals("0");
        for (JsonElement e : root.getAsJsonArray(kind)) {
            JsonObject item = e.getAsJsonObject();
            if (all || item.get("category").getAsString().equals(categoryId)) {
                list.add(item);
            }
        }
        return list;
    }

    JsonObject item(String kind, String id) {
        for (JsonObject item : items(kind, null)) {
            if (item.get("id").getAsString().equals(id)) {
                return item;
            }
        }
        return null;
    }

    static boolean isRadio(JsonObject channel) {
        return channel.has("radio") && channel.get("radio").getAsBoolean();
    }

    static int archiveDays(JsonObject channel) {
        return channel.has("archive_days") ? channel.get("archive_days").getAsInt() : 0;
    }

    /** The start times (epoch seconds) of the programmes of a channel that overlap [from, to). */
    static List<Long> programmes(JsonObject channel, long from, long to) {
        List<Long> starts = new ArrayList<>();
        long slot = slot(channel);
        for (long start = Math.floorDiv(from, slot) * slot; start < to; start += slot) {
            starts.add(start);
        }
        return starts;
    }

    static long slot(JsonObject channel) {
        return channel.get("slot").getAsLong() * 60;
    }

    static String title(JsonObject channel, long start) {
        JsonArray shows = channel.getAsJsonArray("shows");
        return shows.get((int) ((start / slot(channel)) % shows.size())).getAsString();
    }

    static String description(JsonObject channel, long start) {
        return title(channel, start) + " on " + channel.get("name").getAsString() + ".";
    }

    static String format(String pattern, long epochSeconds) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochSeconds * 1000));
    }

    /** XMLTV of every channel with a guide, from yesterday to two days ahead. */
    String xmltv() {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"standin\">\n");
        List<JsonObject> channels = items("live", null);
        for (JsonObject ch : channels) {
            sb.append("  <channel id=\"").append(xml(ch.get("epg_id").getAsString())).append("\"><display-name>")
                    .append(xml(ch.get("name").getAsString())).append("</display-name></channel>\n");
        }
        for (JsonObject ch : channels) {
            for (long start : programmes(ch, now - 86400, now + 2 * 86400)) {
                sb.append("  <programme start=\"").append(format("yyyyMMddHHmmss", start)).append(" +0000\" stop=\"")
                        .append(format("yyyyMMddHHmmss", start + slot(ch))).append(" +0000\" channel=\"")
                        .append(xml(ch.get("epg_id").getAsString())).append("\"><title lang=\"en\">")
                        .append(xml(title(ch, start))).append("</title><desc lang=\"en\">")
                        .append(xml(description(ch, start))).append("</desc></programme>\n");
            }
        }
        return sb.append("</tv>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
