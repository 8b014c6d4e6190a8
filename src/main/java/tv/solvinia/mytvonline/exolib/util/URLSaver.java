/*
 * Singleton that writes a byte stream to a file in the app's internal files directory, named after
 * the last path segment of a URI. init must run before open, and open must run before write and
 * close.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public enum URLSaver {
    INSTANCE;
    public File saveDir;
    public FileOutputStream outputStream;

    public void init(Context context){
        saveDir = context.getFilesDir();
    }

    public void open(Uri sourceUri) throws FileNotFoundException {
        File file = new File(saveDir, sourceUri.getLastPathSegment());
        outputStream = new FileOutputStream(file);
    }

    public void write(byte b[], int off, int len) throws IOException{
        outputStream.write(b, off, len);
    }

    public void close() throws IOException{
        outputStream.close();
    }
}
