package tv.solvinia.mytvonline.exolib.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.solvinia.mytvonline.exolib.LocalHttp;
import tv.solvinia.mytvonline.exolib.TsPackets;
import tv.solvinia.mytvonline.exolib.metadata.M3UItem;
import tv.solvinia.mytvonline.exolib.metadata.M3UParser;
import tv.solvinia.mytvonline.exolib.metadata.M3UPlaylist;
import tv.solvinia.mytvonline.exolib.record.RecordingListener;
import tv.solvinia.mytvonline.exolib.record.RecordingStorage;
import tv.solvinia.mytvonline.exolib.renderer.DefaultNullRendererFactory;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaHttpDataSource;
import tv.solvinia.mytvonline.live.player.LiveExoPlayer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 12 s of video at 25 PES a second with PCR on the video PID; each second starts with PAT,
     * PMT and a keyframe.
     */
    static byte[] channel() {
        TsPackets ts = new TsPackets();
        for (int i = 0; i < 300; i++) {
            long t = 900_000 + i * 3600L;
            if (i % 25 == 0) {
                ts.section(0, TsPackets.pat(1, 1, 0x100))
                        .section(0x100, TsPackets.pmt(1, 0, 0x101, new int[][] {{0x1B, 0x101}}, null))
                        .keyframe(0x101, t, 0xE0, t, new byte[120]);
            } else {
                ts.pes(0x101, t, 0xE0, t, new byte[120]);
            }
        }
        return ts.toByteArray();
    }

    /** Recording a live channel writes Record_1.ts from a keyframe on and lists it, locked, in the playlist. */
    @Test
    public void recordingWritesSegmentAndPlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] stream = channel();
        List<String> events = new ArrayList<>();
        try (LocalHttp http = new LocalHttp().serve("/ch1.ts", stream, true)) {
            Uri uri = Uri.parse(http.url("/ch1.ts"));
            RecordSinkAdapterDataSourceManager manager = new RecordSinkAdapterDataSourceManager(
                    uri, 4, new SolviniaHttpDataSource.Factory("test-agent"), false, null);
            SimpleExoPlayer player = new SimpleExoPlayer.Builder(context,
                    new DefaultNullRendererFactory(context, false)).setLooper(Looper.getMainLooper()).build();
            File dir = new File(tmp.getRoot(), "News_2024");
            ContentValues values = new ContentValues();
            values.put("#EXTGRP", "News");
            SimpleRecordPipe pipe = new SimpleRecordPipe(context, "uid1", player, manager,
                    dir.getAbsolutePath(), values, 11280, 0);
            Events listener = new Events(events);
            pipe.setListener(new Handler(Looper.getMainLooper()), listener);
            long before = System.currentTimeMillis();
            manager.attachSink(pipe);
            pipe.setProperty(SimpleRecordPipe.RecordPropertyEnum.PROP_LOCK, 1);

            DataSource data = manager.createDataSource();
            data.open(new DataSpec(uri));
            byte[] buffer = new byte[188 * 20];
            while (data.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
            }
            data.close();
            manager.detachSink(pipe);
            pipe.release();
            shadowOf(Looper.getMainLooper()).idle();

            // The file is a run of whole packets of the stream, from a keyframe packet on.
            byte[] recorded = Files.readAllBytes(new File(dir, "Record_1.ts").toPath());
            int start = 0;
            while (!Arrays.equals(Arrays.copyOfRange(stream, start, start + 188),
                    Arrays.copyOf(recorded, 188))) {
                start += 188;
            }
            assertTrue(recorded.length > stream.length / 2);
            assertArrayEquals(Arrays.copyOfRange(stream, start, start + recorded.length), recorded);

            M3UPlaylist playlist = new M3UParser()
                    .parseFile(new FileInputStream(new File(dir, "News_2024.m3u8")));
            assertEquals("News", playlist.getHeaders().get(M3UParser.EXT_GRP));
            assertTrue(M3UParser.isLockKey(playlist.getHeaders().get(M3UParser.EXT_X_KEY)));
            M3UItem segment = playlist.getPlaylistItems().get(0);
            assertEquals("Record_1.ts", segment.getItemUrl());
            // The duration is the segment's PCR span: 40 ms a PES.
            float seconds = (recorded.length / 188 - 2 * (recorded.length / 188 / 27) - 1) * 0.04f;
            assertEquals(seconds, segment.getItemDuration(), 0.1f);
            assertEquals(Arrays.asList("start", "stop 1"), events);
            // Status updates carry the wall-clock time the recording opened.
            long opened = listener.startTimes.get(0);
            assertTrue(opened >= before && opened <= System.currentTimeMillis());
        }
    }

    /** With News and News_1 to News_10 recorded, the next recording of News is News_11. */
    @Test
    public void nextRecordingNameFollowsTheHighestCopy() throws Exception {
        File recordings = new File(tmp.getRoot(), "Android/data/tv.solvinia.mytvonline.real/Recordings");
        assertTrue(new File(recordings, "News").mkdirs());
        for (int i = 1; i <= 10; i++) {
            assertTrue(new File(recordings, "News_" + i).mkdir());
        }
        Method pick = LiveExoPlayer.class.getDeclaredMethod("getEmptyRecordingFile",
                Context.class, String.class, String.class);
        pick.setAccessible(true);
        File file = (File) pick.invoke(null, RuntimeEnvironment.getApplication(),
                tmp.getRoot().getAbsolutePath(), "News");
        assertEquals(new File(recordings, "News_11"), file);
    }

    /** After the recording closes, a reader asking for exactly the bytes left gets them. */
    @Test
    public void closedRecordingReadsToTheEnd() throws Exception {
        byte[] stream = Arrays.copyOf(channel(), 376);
        RecordingStorage storage = new RecordingStorage(RuntimeEnvironment.getApplication(), 1,
                tmp.newFolder("shift"), 0, null);
        storage.write(ByteBuffer.wrap(stream));
        storage.close();

        RecordingStorage.ReadSession session = storage.openReadSession(0);
        byte[] buffer = new byte[376];
        assertEquals(188, session.read(buffer, 0, 188));
        // exactly the remaining bytes
        assertEquals(188, session.read(buffer, 188, 188));
        assertArrayEquals(stream, buffer);
        session.close();
    }

    static final class Events implements RecordingListener {
        final List<String> events;
        final List<Long> startTimes = new ArrayList<>();

        Events(List<String> events) {
            this.events = events;
        }

        @Override public void onStartRecording(int recordMode, boolean isResume, String path) {
            events.add("start");
        }

        @Override public void onStopRecording(int reason, String path, int segmentCount) {
            events.add("stop " + segmentCount);
        }

        @Override public void onResumeListener(int code, String timeShiftPath) {}

        @Override public void onPauseListener(int code, String timeShiftPath) {}

        @Override public void onSuccessReadyPlay(long timeNow) {}

        @Override public void onReadOverflow() {}

        @Override public void onUpdateStatus(int code, long startTimeMs, long durationMs) {
            startTimes.add(startTimeMs);
        }
    }
}
