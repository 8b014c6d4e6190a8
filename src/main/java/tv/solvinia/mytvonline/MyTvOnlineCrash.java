/*
 * Process-wide uncaught-exception handler that writes a crashing thread's stack trace to a log
 * file and then passes the exception on. init must be called once with a Context to record the
 * previous default handler and install this one. uncaughtException then calls handleException,
 * which saves the file, and afterwards forwards to the recorded handler if one existed.
 */
package tv.solvinia.mytvonline;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;

public class MyTvOnlineCrash implements Thread.UncaughtExceptionHandler
{
    private static MyTvOnlineCrash mInstance;

    Context mContext;
    Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private Map<String, String> infos = new HashMap<String, String>();
    private DateFormat formmater = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private MyTvOnlineCrash()
    {
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static MyTvOnlineCrash getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new MyTvOnlineCrash();
        }

        return mInstance;
    }

    public void init(Context context)
    {
        mContext = context;
        // Saved before being replaced, so the previously installed handler still runs after the
        // crash file is written.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {

        handleException(ex);

        if(defaultExceptionHandler != null)
        {
            defaultExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Always returns false; a null throwable skips the file write.
     */
    private boolean handleException(Throwable ex)
    {
        if (ex == null)
        {
            return false;
        }

        // Save the log information
        saveCrashInfo2File(ex);

        return false;
    }

    private String saveCrashInfo2File(Throwable ex)
    {
        // Each entry in infos is written as key=value on its own line, ahead of the trace.
        StringBuffer sb = new StringBuffer();

        for (Map.Entry<String, String> entry : infos.entrySet())
        {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // After the top-level trace, each cause down the chain is printed in turn until getCause
        // returns null.
        Throwable cause = ex.getCause();
        while (cause != null)
        {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();

        sb.append(writer.toString());

        try
        {

            String versionName = SysPropertyUtils.getSystemVer();
            String dvbStackRevision = SysPropertyUtils.getDvbStackRevision("0");
            String timestamp = formmater.format(new Date());
            // The name joins the crash time in yyyy-MM-dd-HH-mm-ss form, the system version, the
            // DVB stack revision (with "0" passed as its default) and a fixed build suffix.
            String fileName = "MyTvOnline2_Crash-" + timestamp + "_v" + String.format("%s", versionName) + "_r" + dvbStackRevision + String.format("_%s", "10.10.46-5586-55ca89521") + ".log";

            String path = BaseDataPath.get().getLogDir();

            // Only logs whether the directory exists; it is not created here, so a missing
            // directory makes the FileOutputStream below throw into the catch.
            Clog.e("MyTvOnlineCrash", "saveCrashInfo2File directory exist = " + new File(path).exists());


            // write the log into File
            File file = new File(path + "/" + fileName);
            FileOutputStream fos = new FileOutputStream(file);
            try
            {
                // getBytes uses the platform default charset; the finally block closes the stream
                // even if the write fails.
                fos.write(sb.toString().getBytes());
            }
            finally
            {
                fos.close();
            }

            // Passing false for ownerOnly grants read, write and execute to all users, not just
            // the app.
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);

            return fileName;
        }
        catch (Exception e)
        {
            // Any failure is logged, and the method then returns null instead of the file name.
            Clog.e("MyTvOnlineCrash", "an error occured while writing file..." + e.getMessage());
        }

        return null;
    }
}
