package tv.solvinia.mytvonline;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.util.Clog;

/**
 * Removes the EPG reply files ("epg-simple-...json") the TV service leaves in its data folder.
 */
public class GarbageUtil {
    private static final String TAG = "GarbageUtil";
    private static final String EPG_SIMPLE_FILE_PREFIX = "epg-simple";

    public static void clearEpgFiles(String dir) {
        File[] files = new File(dir).listFiles((parent, name) -> name.startsWith(EPG_SIMPLE_FILE_PREFIX));
        if (files == null) {
            return;
        }
        for (File file : files) {
            boolean deleted = file.delete();
            Clog.r(TAG, "clearEpgFiles - " + file.getName() + " deleted: " + deleted);
        }
    }

    /**
     * Leaves an EPG reply file of today in the data folder, for clearEpgFiles to remove at the next
     * start.
     */
    public static void testMakeEpgSimpleFile(Context context) {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        File file = new File(BaseDataPath.get().getDbBaseDir(), EPG_SIMPLE_FILE_PREFIX + "-0-0-" + date + ".json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"js\":{}}");
            Toast.makeText(context, file.getPath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Clog.e(TAG, "testMakeEpgSimpleFile - " + e.getMessage());
        }
    }
}
