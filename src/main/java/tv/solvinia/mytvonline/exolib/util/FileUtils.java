/*
 * Deletes a directory tree depth first, emptying each directory before deleting it itself; failed
 * deletes are ignored.
 */
package tv.solvinia.mytvonline.exolib.util;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the directory with everything below it.
     */
    public static void removeDirectory(File directory) {
        File[] files = directory.listFiles();
        // listFiles gives null when the path is not a directory or cannot be listed; then only the
        // path itself is deleted.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    removeDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }
}
