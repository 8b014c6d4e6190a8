/*
 * Checks FileUncompress on archives built in a temporary folder. A zip entry is extracted into the
 * target folder. An entry whose name climbs out with ../ makes uncompressZip return false and
 * creates nothing in the parent folder. A gzip file named epg.gz unpacks to a file named epg.tar.
 */
package tv.solvinia.mytvonline.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUncompressTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes name and text pairs: even positions hold entry names and odd positions hold their
     * UTF-8 text. It always creates a.zip, so a second call in one test would fail because the
     * file already exists.
     */
    private File zip(String... namesAndTexts) throws Exception {
        File f = tmp.newFile("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void zipIsExtractedIntoTheDirectory() throws Exception {
        File dest = tmp.newFolder("out");
        assertTrue(new FileUncompress().uncompressZip(zip("guide.xml", "<tv/>"), dest));
        assertEquals("<tv/>", new String(Files.readAllBytes(new File(dest, "guide.xml").toPath())));
    }

    @Test
    public void zipEntryOutsideTheDirectoryIsRefused() throws Exception {
        File dest = tmp.newFolder("out");
        assertFalse(new FileUncompress().uncompressZip(zip("../evil.txt", "x"), dest));
        // This is where ../evil.txt would land relative to dest, so the file must not exist there.
        assertFalse(new File(dest.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void gzipIsUnpackedBesideAsTar() throws Exception {
        File gz = tmp.newFile("epg.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("<tv/>".getBytes(StandardCharsets.UTF_8));
        }
        File result = new FileUncompress().uncompressGzip(gz, tmp.newFolder("out"));
        assertEquals("epg.tar", result.getName());
        assertEquals("<tv/>", new String(Files.readAllBytes(result.toPath())));
    }
}
