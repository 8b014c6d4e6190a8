package tv.solvinia.mytvonline.tvservice;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start builds server_opt.db (SOManager.initialize); Room must find and open it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerOptionDatabaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newInstance_buildsAndOpensTheDatabaseUnderTheRootDir() {
        ServerOptionDatabase db = ServerOptionDatabase.Companion.newInstance(
                RuntimeEnvironment.getApplication(), folder.getRoot().getPath());

        assertTrue(db.getOpenHelper().getWritableDatabase().isOpen());
        assertTrue(new File(folder.getRoot(), "server_opt.db").exists());
        db.close();
    }
}
