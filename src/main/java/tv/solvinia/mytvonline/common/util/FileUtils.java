/*
 * Small file helpers: an existence check, a channel-based copy and a filter that strips
 * filename-unsafe characters from a string.
 */
package tv.solvinia.mytvonline.common.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {
    public static boolean existFile(String path) {
        return new File(path).exists();
    }

    public static boolean copy(String srcPath, String desPath) {
        if (!existFile(srcPath)) {
            Log.d("FileUtils", "[copy] file not exist : " + srcPath);
            return false;
        }

        try {
            File srcFile = new File(srcPath);
            File desFile = new File(desPath);
            // FileOutputStream truncates an existing target, so the copy replaces earlier
            // contents.
            desFile.createNewFile();

            try (FileInputStream inputStream = new FileInputStream(srcFile);
                 FileOutputStream outputStream = new FileOutputStream(desFile)) {
                FileChannel inChannel = inputStream.getChannel();
                FileChannel outChannel = outputStream.getChannel();

                long size = inChannel.size();
                long position = 0;
                // transferTo may move fewer bytes than requested, so the loop continues from the
                // new position; a count of zero or less ends it to avoid spinning forever.
                while (position < size) {
                    long count = inChannel.transferTo(position, size - position, outChannel);
                    if (count <= 0) {
                        break;
                    }
                    position += count;
                }
            }

            return true;
        }  catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes / : | ? " \ * > and <, so "a:b?c" becomes "abc". Characters that are regex
     * metacharacters sit in brackets, and "\\\\" is the regex for one backslash. A null value
     * throws.
     */
    public static String removeInvalidCharacter(String value) {
        String ret = value;
        ret = ret.replaceAll("/", "");  // 변경할 문자 패턴1
        ret = ret.replaceAll(":", "");
        ret = ret.replaceAll("[|]", "");
        ret = ret.replaceAll("[?]", "");
        ret = ret.replaceAll("\"", "");
        ret = ret.replaceAll("\\\\", "");
        ret = ret.replaceAll("[*]", "");
        ret = ret.replaceAll(">", "");
        ret = ret.replaceAll("<", "");

        return ret;
    }
}
