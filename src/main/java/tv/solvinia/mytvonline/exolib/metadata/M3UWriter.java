/*
 * Collects header pairs and (source, duration in ms) items, then renders them as an M3U8 playlist.
 * Output goes to a byte stream if one was given, otherwise to <directory>/<directory name>.m3u8.
 * Each write rebuilds the full text from the collected lists.
 */
package tv.solvinia.mytvonline.exolib.metadata;

import android.content.ContentValues;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class M3UWriter
{
    public final ByteArrayOutputStream outputStream;
    public final String fileName;
    public final String directory;
    public final ArrayList<Pair<String, String>> headers;
    public final ArrayList<Pair<String, Long>> items;

    public M3UWriter(ByteArrayOutputStream outputStream, ContentValues jobInfo)
    {
        this(null, outputStream, jobInfo);
    }

    public M3UWriter(String directory, ContentValues jobInfo)
    {
        this(directory, null, jobInfo);
    }

    public M3UWriter(String directory, ByteArrayOutputStream outputStream, ContentValues jobInfo)
    {
        this.directory = directory;
        // No directory when writing into a memory stream
        this.fileName = directory != null ? new File(directory).getName() : null;

        this.outputStream = outputStream;
        this.headers = new ArrayList<>();
        this.items = new ArrayList<>();

        // Header order is fixed: version, then jobInfo entries, then the start time in epoch
        // milliseconds.
        headers.add(Pair.create("#EXT-X-VERSION", "4"));
        for (Map.Entry<String, Object> kv : jobInfo.valueSet()) {
            // The cast requires every jobInfo value to be a String; any other type throws
            // ClassCastException.
            headers.add(Pair.create(kv.getKey(), (String) kv.getValue()));
        }

        Calendar.getInstance().getTime();
        headers.add(Pair.create("#EXT-X-START-DATE", Long.toString(System.currentTimeMillis())));
    }

    public void add(String src, long duration)
    {
        items.add(Pair.create(src, duration));
    }

    public void addHeader(String key, String value)
    {
        headers.add(Pair.create(key, value));
    }

    public void createEmptyFile(final String src) throws IOException
    {
        Writer fstream;

        if (outputStream != null) {
            // reset discards earlier output, so the stream holds only the latest rendering.
            outputStream.reset();
            fstream = new OutputStreamWriter(outputStream);
        } else {
            fstream = new FileWriter(new File(directory, fileName + ".m3u8"));
        }

        fstream.write("#EXTM3U\n");
        for (Pair<String, String> kv : headers) {
            fstream.write(String.format(Locale.ENGLISH, "%s:%s\n", kv.first, kv.second));
        }

        // One placeholder entry of 0.1 seconds pointing at src. Locale.ENGLISH keeps '.' as the
        // decimal separator.
        fstream.write(String.format(Locale.ENGLISH, "%s:%f,\n", "#EXTINF", 0.1f));
        fstream.write(src);
        fstream.write("\n");
        fstream.write("#EXT-X-ENDLIST\n");
        fstream.close();
    }

    public void writeUpdate() throws IOException
    {
        writeUpdate(true);
    }

    public void writeUpdate(boolean isEnd) throws IOException
    {
        // With no items the call returns before opening anything, so an existing file is left as
        // it was.
        if (items.isEmpty()) {
            return;
        }

        Writer fstream;

        if (outputStream != null) {
            outputStream.reset();
            fstream = new OutputStreamWriter(outputStream);
        } else {
            fstream = new FileWriter(new File(directory, fileName + ".m3u8"));
        }

        fstream.write("#EXTM3U\n");
        for (Pair<String, String> kv : headers) {
            fstream.write(String.format(Locale.ENGLISH, "%s:%s\n", kv.first, kv.second));
        }

        for (Pair<String, Long> kv : items) {
            // Milliseconds to seconds, printed with six decimals: 2500 gives "2.500000".
            float duration = (kv.second / 1000.0f);
            fstream.write(String.format(Locale.ENGLISH, "%s:%f,\n", "#EXTINF", duration));
            fstream.write(kv.first);
            fstream.write("\n");
        }

        // Leaving out the end tag keeps the playlist open so more entries can be appended on a
        // later write.
        if (isEnd) {
            fstream.write("#EXT-X-ENDLIST\n");
        }

        fstream.close();
    }
}
