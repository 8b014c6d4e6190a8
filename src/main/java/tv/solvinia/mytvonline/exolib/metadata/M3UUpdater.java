/*
 * Loads an M3U file at construction, lets callers change its header map, and writes it back out.
 * toString renders it as text, and update passes headers and items to an M3UWriter. A missing file
 * throws FileNotFoundException from the constructor.
 */
package tv.solvinia.mytvonline.exolib.metadata;

import android.content.ContentValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.Map;

public class M3UUpdater
{
    @Retention(RetentionPolicy.SOURCE)
    public @interface M3uKeys {}

    private static final String EXT_X_KEY = "#EXT-X-KEY";

    public M3UParser parser;
    public M3UPlaylist playlist;
    public String filePath;

    public M3UUpdater(final String filePath) throws FileNotFoundException
    {
        this.filePath = filePath;

        this.parser = new M3UParser();
        this.playlist = parser.parseFile(new FileInputStream(filePath));
    }

    public boolean lock(boolean isLocked)
    {
        if (isLocked) {
            // Stores "METHOD=<marker>" under #EXT-X-KEY, the form M3UParser.isLockKey recognizes.
            // The return value reports whether the key is present afterwards.
            playlist.getHeaders().put(EXT_X_KEY, String.format(Locale.ENGLISH, "%s=%s", "METHOD", "SolviniaRecLock"));
            return playlist.getHeaders().containsKey(EXT_X_KEY);
        } else {
            playlist.getHeaders().remove(EXT_X_KEY);
            return !playlist.getHeaders().containsKey(EXT_X_KEY);
        }
    }

    public boolean put(String key, String value)
    {
        playlist.getHeaders().put(key, value);
        return playlist.getHeaders().containsKey(key);
    }

    @Override
    public String toString()
    {
        String result = "";

        result += "#EXTM3U\n";

        // head
        for (Map.Entry<String, String> entry : playlist.getHeaders().entrySet()) {
            result += String.format(Locale.ENGLISH, "%s:%s\n", entry.getKey(), entry.getValue());
        }

        // items
        for (M3UItem item : playlist.getPlaylistItems()) {
            result += (String.format(Locale.ENGLISH, "%s:%f,\n", "#EXTINF", item.getItemDuration()));
            result += item.getItemName();
            result += "\n";
        }

        result += "#EXT-X-ENDLIST\n";

        return result;
    }

    public boolean update()
    {
        // The writer targets <parent>/<parent name>.m3u8 and adds its own #EXT-X-VERSION and
        // #EXT-X-START-DATE first, so the headers copied below follow them and a key can appear
        // twice.
        M3UWriter writer = new M3UWriter(new File(filePath).getParent(), new ContentValues());

        // prepare header
        for (Map.Entry<String, String> entry : playlist.getHeaders().entrySet()) {
            writer.addHeader(entry.getKey(), entry.getValue());
        }

        // prepare items
        for (M3UItem item : playlist.getPlaylistItems()) {
            // Seconds become milliseconds, for example 10.5 gives 10500, which the writer divides
            // by 1000 again. A playlist with no items writes nothing but still returns true.
            writer.add(item.getItemName(), (long)(item.getItemDuration()*1000));
        }

        try {
            writer.writeUpdate();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
