/*
 * Checks recording of HLS segments. Each segment goes through the extractor made by
 * SolviniaDataHlsExtractorFactory, whose sink is a RecordSinkAdapterDataSourceManager, and the
 * bytes collect in the manager's RingBufferPipe. The test then reads the pipe back through
 * BufferDataSource and checks its exact layout: a format packet before each new variant, then the
 * segment bytes. Last, it parses the same bytes with SolviniaHlsExtractor to check that sample
 * times run on evenly. The loop carries the extractor over between chunks when the factory says it
 * can be reused, as an HLS loader would.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.solvinia.mytvonline.exolib.FakeExtractorOutput;
import tv.solvinia.mytvonline.exolib.TsPackets;
import tv.solvinia.mytvonline.exolib.source.BufferDataSource;
import tv.solvinia.mytvonline.exolib.source.RecordSinkAdapterDataSourceManager;
import tv.solvinia.mytvonline.exolib.source.RingBufferPipe;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaHttpDataSource;

@RunWith(RobolectricTestRunner.class)
public class HlsChunkRecordTest {
    /**
     * Gives each chunk its own file, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 16-packet segment: PAT, PMT and 14 video PES, 40 ms apart from firstPes on. */
    static byte[] segment(int firstPes) {
        TsPackets ts = new TsPackets()
                .section(0, TsPackets.pat(1, 1, 0x100))
                .section(0x100, TsPackets.pmt(1, 0, 0x101, new int[][] {{0x1B, 0x101}}, null));
        // PCR and PTS both step by 3600 ticks (40 ms). segment(14) starts where segment(0) ends,
        // so the timeline continues. Each 114-byte PES fits one packet, making 16 packets per
        // segment.
        for (int i = firstPes; i < firstPes + 14; i++) {
            ts.pes(0x101, i * 3600L, 0xE0, i * 3600L, new byte[100]);
        }
        return ts.toByteArray();
    }

    /**
     * Only the id matters here; it is what the format packet carries.
     */
    static Format variant(String id) {
        return Format.createContainerFormat(id, null, MimeTypes.VIDEO_MP2T, null,
                Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE);
    }

    /**
     * Each HLS segment read by the data side is copied packet by packet into the live pipe, with a
     * format packet where the variant changes and nothing for a segment already read; the render
     * side's extractor reads the pipe as one stream.
     */
    @Test
    public void segmentsAreCopiedIntoThePipeAndReadBack() throws Exception {
        Uri playlist = Uri.parse("http://127.0.0.1/live/index.m3u8");
        RecordSinkAdapterDataSourceManager manager = new RecordSinkAdapterDataSourceManager(
                playlist, 2, new SolviniaHttpDataSource.Factory("test-agent"), true, null);
        HlsExtractorFactory factory = new SolviniaDataHlsExtractorFactory().setSink(manager);
        TimestampAdjuster adjuster = new TimestampAdjuster(0);
        byte[] first = segment(0);
        byte[] second = segment(14);

        Extractor extractor = null;
        boolean reusable = false;
        // The third chunk repeats the second with the same start time (560_000 µs = 14 × 40 ms)
        // and is expected to add nothing to the pipe.
        Object[][] chunks = {{first, "720p", 0L}, {second, "1080p", 560_000L}, {second, "1080p", 560_000L}};
        for (Object[] chunk : chunks) {
            File file = tmp.newFile();
            Files.write(file.toPath(), (byte[]) chunk[0]);
            DataSpec dataSpec = new DataSpec(Uri.fromFile(file));
            DataSource source = new DefaultDataSourceFactory(RuntimeEnvironment.getApplication(), "test")
                    .createDataSource();
            DefaultExtractorInput input = new DefaultExtractorInput(source, 0, source.open(dataSpec));
            Format format = variant((String) chunk[1]);
            // The previous extractor is offered only when the last result said it is reusable.
            HlsExtractorFactory.Result result = factory.createExtractor(reusable ? extractor : null,
                    dataSpec.uri, format, Collections.emptyList(), adjuster, Collections.emptyMap(), input);
            // A new extractor needs init before use; a reused one keeps its output.
            if (result.extractor != extractor) {
                extractor = result.extractor;
                extractor.init(new FakeExtractorOutput());
            }
            reusable = result.isReusable;
            extractor.updateInput(dataSpec, (Long) chunk[2], format, adjuster, input);
            // Reads until the chunk's input is used up, so the whole segment passes to the sink.
            while (extractor.read(input, new PositionHolder()) != C.RESULT_END_OF_INPUT) {
            }
            source.close();
        }

        RingBufferPipe pipe = (RingBufferPipe) manager.getLiveSource();
        // Sizes the buffer to everything queued in the pipe.
        byte[] piped = new byte[pipe.bytesAvailable];
        DataSource live = new BufferDataSource.Factory(pipe).createDataSource();
        live.open(new DataSpec(Uri.parse("passthru://1")));
        // read can return fewer bytes than asked, so the loop repeats until the buffer is full.
        for (int done = 0; done < piped.length; ) {
            done += live.read(piped, done, piped.length - done);
        }
        // 34 packets: a format packet and 16 segment packets for each of the two variants; the
        // repeated chunk adds none.
        assertEquals(188 * 34, piped.length);
        assertFormatPacket(piped, 0, "720p");
        assertArrayEquals(first, Arrays.copyOfRange(piped, 188, 188 * 17));
        assertFormatPacket(piped, 188 * 17, "1080p");
        assertArrayEquals(second, Arrays.copyOfRange(piped, 188 * 18, 188 * 34));

        Extractor render = SolviniaHlsExtractor.FACTORY.createExtractors()[0];
        FakeExtractorOutput output = new FakeExtractorOutput();
        render.init(output);
        FakeExtractorOutput.extract(render, piped, true);
        // The render side's track shows up under key 0x1B.
        List<Long> times = output.tracks.get(0x1B).sampleTimesUs;
        // 28 samples, the 14 PES of each segment.
        assertEquals(28, times.size());
        for (int i = 1; i < times.size(); i++) {
            // The 40 ms gap holds across the variant change too, so the copied segments form one
            // timeline.
            assertEquals(40_000L, times.get(i) - times.get(i - 1));
        }
    }

    /**
     * A format packet begins with fixed header bytes, checked as they stand, then a type byte and
     * the id's length. The ASCII id follows, then an end-type byte.
     */
    static void assertFormatPacket(byte[] data, int offset, String formatId) {
        assertArrayEquals(new byte[] {0x47, (byte) 0x80, 0x46, 0x4B, FakeTsGenerator.TYPE_FORMAT,
                (byte) formatId.length()}, Arrays.copyOfRange(data, offset, offset + 6));
        assertEquals(formatId, new String(data, offset + 6, formatId.length(), StandardCharsets.US_ASCII));
        assertTrue(data[offset + 6 + formatId.length()] == FakeTsGenerator.TYPE_END);
    }
}
