package tv.solvinia.mytvonline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start clears the EPG reply files the TV service left, and nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class GarbageUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clearEpgFiles_deletesOnlyTheEpgReplyFiles() throws Exception {
        File reply = folder.newFile("epg-simple-3-1-2024-05-01.json");
        File database = folder.newFile("epg.db");
        File config = folder.newFile("config.json");

        GarbageUtil.clearEpgFiles(folder.getRoot().getPath());

        assertFalse(reply.exists());
        assertTrue(database.exists());
        assertTrue(config.exists());
    }
}
