package tv.solvinia.mytvonline.exolib.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import tv.solvinia.mytvonline.exolib.LocalHttp;
import tv.solvinia.mytvonline.exolib.TsPackets;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaHttpDataSource;

@RunWith(RobolectricTestRunner.class)
public class LivePipeTest {

    static byte[] liveStream() {
        TsPackets ts = new TsPackets()
                .section(0, TsPackets.pat(1, 1, 0x100))
                .section(0x100, TsPackets.pmt(1, 0, 0x101,
                        new int[][] {{0x1B, 0x101}, {0x03, 0x102}}, null));
        for (int i = 0; i < 40; i++) {
            ts.pes(0x101, i * 3600L, 0xE0, i * 3600L, new byte[100]);
            ts.pes(0x102, 0xC0, i * 3600L, new byte[100]);
        }
        return ts.toByteArray();
    }

    /** A live TS over HTTP goes through the manager's data source into the pipe and out of BufferDataSource. */
    @Test
    public void liveHttpStreamReachesTheRenderSide() throws Exception {
        byte[] stream = liveStream();
        try (LocalHttp http = new LocalHttp().serve("/live.ts", stream, true)) {
            Uri uri = Uri.parse(http.url("/live.ts"));
            RecordSinkAdapterDataSourceManager manager = new RecordSinkAdapterDataSourceManager(
                    uri, 4, new SolviniaHttpDataSource.Factory("test-agent"), true, null);

            DataSource data = manager.createDataSource();
            assertEquals(C.LENGTH_UNSET, data.open(new DataSpec(uri)));
            byte[] buffer = new byte[5000];
            int total = 0;
            for (int n; (n = data.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                total += n;
            }
            data.close();
            assertEquals(stream.length, total);
            // The stream analyzer found the program's PCR and video PIDs on the way.
            assertEquals(0x101, manager.analyzer.pcrPid);
            assertEquals(0x101, manager.analyzer.videoPid);

            // The writer passes whole blocks of packets on; a tail shorter than its block stays
            // behind when the stream ends.
            int inPipe = ((RingBufferPipe) manager.pipe).bytesAvailable;
            assertTrue(inPipe > stream.length - 188 * 48 && inPipe % 188 == 0);

            DataSource live = new BufferDataSource.Factory(manager.getLiveSource()).createDataSource();
            live.open(new DataSpec(Uri.parse("passthru://1")));
            byte[] out = new byte[inPipe];
            for (int done = 0; done < out.length; ) {
                done += live.read(out, done, out.length - done);
            }
            live.close();
            assertArrayEquals(Arrays.copyOf(stream, inPipe), out);
        }
    }

    /** A reader waiting on an empty pipe is let go when the stream ends. */
    @Test(timeout = 10000)
    public void endOfStreamReleasesAWaitingReader() throws Exception {
        for (BufferPipe pipe : new BufferPipe[] {new RingBufferPipe(1000), new CircularDequeBufferPipe()}) {
            Thread reader = new Thread(() -> {
                try {
                    while (pipe.readSource(null, new byte[10], 0, 10) >= 0) { }
                } catch (Exception ignored) { }
            });
            reader.setDaemon(true);
            reader.start();
            while (reader.getState() != Thread.State.WAITING) Thread.sleep(1);
            pipe.eofSink(0);
            reader.join(2000);
            assertFalse(reader.isAlive());
        }
    }

    /** Data written while a reader is about to wait on the empty ring is read, not slept over. */
    @Test(timeout = 10000)
    public void dataWrittenAsTheReaderGoesToWaitIsRead() throws Exception {
        RingBufferPipe pipe = new RingBufferPipe(1000);
        int[] read = new int[1];
        Thread reader = new Thread(() -> {
            try {
                read[0] = pipe.readSource(null, new byte[10], 0, 10);
            } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        synchronized (pipe) {
            reader.start();
            while (reader.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            pipe.writeSink(ByteBuffer.wrap(new byte[4]), 0);
        }
        reader.join(2000);
        assertEquals(4, read[0]);
    }
}
