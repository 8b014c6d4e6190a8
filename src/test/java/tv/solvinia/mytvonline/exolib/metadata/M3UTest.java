package tv.solvinia.mytvonline.exolib.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class M3UTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A recording playlist written by M3UWriter reads back with its headers, lock and segments. */
    @Test
    public void writtenPlaylistParsesBack() throws Exception {
        File dir = tmp.newFolder("rec1");
        ContentValues info = new ContentValues();
        info.put("#EXTGRP", "News 24");
        M3UWriter writer = new M3UWriter(dir.getAbsolutePath(), info);
        writer.addHeader("#EXT-X-KEY", "METHOD=SolviniaRecLock");
        writer.add("Record_1.ts", 4001);
        writer.add("Record_2.ts", 1500);
        writer.writeUpdate();

        M3UPlaylist playlist = new M3UParser("/base/")
                .parseFile(new FileInputStream(new File(dir, "rec1.m3u8")));

        assertEquals("4", playlist.getHeaders().get(M3UParser.EXT_X_VERSION));
        assertEquals("News 24", playlist.getHeaders().get(M3UParser.EXT_GRP));
        assertTrue(M3UParser.isLockKey(playlist.getHeaders().get(M3UParser.EXT_X_KEY)));
        List<M3UItem> items = playlist.getPlaylistItems();
        assertEquals(2, items.size());
        assertEquals("/base/Record_1.ts", items.get(0).getItemUrl());
        assertEquals(4.001f, items.get(0).getItemDuration(), 0.0001f);
        assertEquals(1.5f, items.get(1).getItemDuration(), 0.0001f);

        M3UUpdater updater = new M3UUpdater(new File(dir, "rec1.m3u8").getAbsolutePath());
        assertTrue(updater.lock(false));
        assertTrue(!updater.toString().contains("SolviniaRecLock"));
    }
}
