/*
 * Copies a live stream from an ExoPlayer data source into a .ts file on a background thread.
 * startRecording must be called first: it creates the data source, opens the output file, sets
 * running and starts the thread. run opens the source and gives up if the source reports a known
 * length. Otherwise it reads into the buffer and writes to the file until running is cleared, the
 * source ends or an I/O error occurs. stopRecording clears running, closes the source and the
 * file, interrupts the thread and joins it.
 */
package tv.solvinia.mytvonline.exolib.record;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.solvinia.mytvonline.exolib.util.Logger;

public final class RecorderThread extends Thread {

    public static final Logger logger = new Logger("SolviniaExo", "Recording", true, 3);

    public final DataSource.Factory dataSourceFactory;

    public final File baseFile;
    public final Uri uri;

    public int fileIndex = 1;
    public DataSource dataSource;
    /**
     * Cleared from other threads while the worker loop reads it, hence volatile; only
     * startRecording sets it true, before start().
     */
    public volatile boolean running;

    public boolean outputOpen;

    public FileOutputStream outputStream;
    public File outputFile;

    public long contentLength;

    public byte[] buffer = new byte[120320];

    public RecorderThread(DataSource.Factory dataSourceFactory, Uri uri, File baseFile) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
        this.baseFile = baseFile;
    }

    @Override
    public void run() {
        try {
            contentLength = dataSource.open(new DataSpec(uri));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // A positive length means the source has a known end, so it is treated as on-demand rather
        // than live and nothing is written. ExoPlayer reports an unknown length as a negative
        // value.
        if (contentLength > 0) {
            try {
                dataSource.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            logger.e("Error : URI is VOD stream.");
            return;
        }

        while (running) {
            try {
                int n = dataSource.read(buffer, 0, buffer.length);
                if (n == 0) {
                    // Nothing available yet; wait before the next read.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    continue;
                } else if (n < 0) {
                    // A negative count means end of input. The source is closed here, and running
                    // becomes false, so stopRecording will not close the source a second time.
                    logger.i("No more read, read return (%d)", n);
                    dataSource.close();
                    running = false;
                    break;
                }

                // The output file is never closed inside run; stopRecording owns closing it.
                outputStream.write(buffer, 0, n);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    dataSource.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // Any read or write failure ends the loop, but the output file stays open
                    // until stopRecording.
                    running = false;
                }
            }
        }
    }

    public boolean startRecording() throws IOException {
        dataSource = dataSourceFactory.createDataSource();

        // With a base path of "/x/rec" and fileIndex 1 this gives "/x/rec_1.ts"; nothing in this
        // class changes fileIndex.
        final String pathName = baseFile.getPath() + "_" + fileIndex + ".ts";
        if (logger.isEnableD()) {
            logger.d("start Path : " + pathName);
        }

        outputFile = new File(pathName);
        outputStream = new FileOutputStream(outputFile);
        outputOpen = true;

        running = true;
        // Thread.start may be called only once per object, so each recording needs a new
        // RecorderThread.
        start();
        return true;
    }

    public void stopRecording() throws IOException, InterruptedException {
        if (running) {
            dataSource.close();
            running = false;
        }

        // Wakes the worker if it is in the 100 ms sleep, which makes the loop break.
        interrupt();

        if (outputOpen) {
            outputStream.close();
            outputOpen = false;
        }

        // Waits for run to return before reporting success.
        join();

        logger.i("Success stopRecording()");
    }
}
