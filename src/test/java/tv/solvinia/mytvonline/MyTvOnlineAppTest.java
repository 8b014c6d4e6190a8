/*
 * Runs the application's onCreate over a data directory holding an EPG reply file. It then checks
 * that the file is deleted and that the app's crash handler is installed.
 */
package tv.solvinia.mytvonline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import tv.solvinia.mytvonline.common.constant.BaseDataPath;

/**
 * The application start runs with the Firebase stand-ins and clears the service's EPG files.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTvOnlineAppTest {
    @Test
    public void onCreateStartsTheAppAndClearsTheEpgReplyFiles() throws Exception {
        MyTvOnlineApp app = (MyTvOnlineApp) RuntimeEnvironment.getApplication();
        File dir = new File(BaseDataPath.get().getDbBaseDir());
        dir.mkdirs();
        File reply = new File(dir, "epg-simple-1-1-2024-05-01.json");
        // createNewFile returns false when the file is left from an earlier run, so exists()
        // accepts that case as well.
        assertTrue(reply.createNewFile() || reply.exists());

        // Robolectric has already created the application, and this second, explicit call is the
        // one the test observes.
        app.onCreate();

        assertFalse(reply.exists());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyTvOnlineCrash);
    }
}
