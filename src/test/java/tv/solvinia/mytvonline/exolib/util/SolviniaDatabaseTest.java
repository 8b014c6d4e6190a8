/*
 * Checks the path store of SolviniaDatabase: after two string values are written, mv from one path
 * onto the other must succeed, leave the moved value at the target and leave nothing readable at
 * the source.
 */
package tv.solvinia.mytvonline.exolib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolviniaDatabaseTest {

    /** Moving a path onto one that exists overwrites it with the moved value. */
    @Test
    public void mvOntoAnExistingPathOverwritesIt() {
        SolviniaDatabase.Directory dir = new SolviniaDatabase(RuntimeEnvironment.getApplication()).open();
        dir.write("/a", "moved");
        dir.write("/b", "old");
        assertTrue(dir.mv("/a", "/b"));
        assertEquals("moved", dir.read1("/b", SolviniaDatabase.ReadType.STRING));
        assertNull(dir.read1("/a", SolviniaDatabase.ReadType.STRING));
        // The database behind the opened directory is closed at the end, so no connection stays
        // open after the test.
        dir.database.close();
    }
}
