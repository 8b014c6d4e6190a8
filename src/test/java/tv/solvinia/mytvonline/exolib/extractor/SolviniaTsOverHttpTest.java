package tv.solvinia.mytvonline.exolib.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import tv.solvinia.mytvonline.exolib.upstream.SolviniaHttpDataSource;

/**
 * The VOD path of a progressive TS (as MediaSourceBuilder joins it): SolviniaTsExtractor reads a
 * stream served on 127.0.0.1 through SolviniaHttpDataSource.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SolviniaTsOverHttpTest {

    private static final int PMT_PID = 0x1000;
    private static final int VIDEO_PID = 0x100;
    private static final int AUDIO_PID = 0x101;
    private static final int VIDEO_FRAMES = 75; // 3 s at 25 fps
    private static final long FIRST_PTS = 90000;

    private HttpServer server;
    private final int[] continuityCounters = new int[0x2000];

    @Before
    public void setUp() throws Exception {
        byte[] stream = buildStream();
        String expectedAuth = "Basic " + Base64.getUrlEncoder().encodeToString("user:secret".getBytes());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vod/movie.ts", exchange -> {
            // SolviniaHttpDataSource sends the URI's user info as Basic auth, and asks for Icy metadata.
            boolean authorized = expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
            exchange.sendResponseHeaders(authorized ? 200 : 401, authorized ? stream.length : -1);
            if (authorized) {
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(stream);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** PAT and PMT give the program's tracks, its PES samples are timed from 0, and the PCRs give a duration. */
    @Test
    public void readsProgramTracksSamplesAndDuration() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).build();
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setCustomTsExtractorFactory(new SolviniaTsExtractor.Factory().setDisAllowForwardDiscontinueCorrect());
        Uri uri = Uri.parse("http://user:secret@127.0.0.1:" + server.getAddress().getPort() + "/vod/movie.ts");
        player.prepare(new ProgressiveMediaSource.Factory(new SolviniaHttpDataSource.Factory("TestAgent"), extractors)
                .createMediaSource(uri));

        long lastVideoMs = (VIDEO_FRAMES - 1) * 40;
        waitFor(() -> player.getCurrentTrackGroups().length == 2 && player.getDuration() != C.TIME_UNSET
                && player.getBufferedPosition() >= lastVideoMs - 40);

        TrackGroupArray groups = player.getCurrentTrackGroups();
        Format video = find(groups, MimeTypes.VIDEO_H264);
        Format audio = find(groups, MimeTypes.AUDIO_AAC);
        // Track ids are "<program_number>/<elementary PID>".
        assertEquals("1/" + VIDEO_PID, video.id);
        assertEquals("1/" + AUDIO_PID, audio.id);
        assertEquals("eng", audio.language);
        assertTrue(player.getBufferedPosition() <= lastVideoMs);
        assertNotEquals(C.TIME_UNSET, player.getDuration());
        assertTrue(player.getDuration() >= lastVideoMs);
        player.release();
    }

    private static Format find(TrackGroupArray groups, String mimeType) {
        for (int i = 0; i < groups.length; i++) {
            if (mimeType.equals(groups.get(i).getFormat(0).sampleMimeType)) {
                return groups.get(i).getFormat(0);
            }
        }
        throw new AssertionError("no " + mimeType + " track");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    // A TS stream: PAT, PMT (H.264 video carrying the PCR, AAC audio in English), then one PES
    // packet a frame: video every 40 ms, audio every 1920 ticks (1024 samples at 48 kHz).

    private byte[] buildStream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeSection(out, 0, new byte[] {
                0x00, (byte) 0xB0, 13, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
        writeSection(out, PMT_PID, new byte[] {
                0x02, (byte) 0xB0, 29, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00,
                0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00,
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x06,
                0x0A, 0x04, 'e', 'n', 'g', 0x00});
        long audioPts = FIRST_PTS;
        for (int frame = 0; frame < VIDEO_FRAMES; frame++) {
            long videoPts = FIRST_PTS + frame * 3600;
            writePes(out, VIDEO_PID, 0xE0, videoPts, videoPts - 9000, frame % 25 == 0);
            for (; audioPts <= videoPts; audioPts += 1920) {
                writePes(out, AUDIO_PID, 0xC0, audioPts, -1, true);
            }
        }
        return out.toByteArray();
    }

    /** One packet: pointer field 0, the section (length field included) and its CRC, then stuffing. */
    private void writeSection(ByteArrayOutputStream out, int pid, byte[] section) {
        byte[] packet = header(pid, true, 0x10);
        int p = 4;
        packet[p++] = 0;
        System.arraycopy(section, 0, packet, p, section.length);
        p += section.length;
        int crc = crc32(section);
        for (int shift = 24; shift >= 0; shift -= 8) {
            packet[p++] = (byte) (crc >> shift);
        }
        while (p < 188) {
            packet[p++] = (byte) 0xFF;
        }
        out.write(packet, 0, 188);
    }

    /** One packet: an adaptation field (PCR if pcr >= 0, stuffing) and a PES with a PTS and 20 bytes of data. */
    private void writePes(ByteArrayOutputStream out, int pid, int streamId, long pts, long pcr, boolean randomAccess) {
        byte[] pes = new byte[14 + 20];
        pes[2] = 1;
        pes[3] = (byte) streamId;
        pes[5] = (byte) (pes.length - 6);
        pes[6] = (byte) 0x80;
        pes[7] = (byte) 0x80;
        pes[8] = 5;
        pes[9] = (byte) (0x21 | (pts >> 29) & 0x0E);
        pes[10] = (byte) (pts >> 22);
        pes[11] = (byte) (0x01 | (pts >> 14) & 0xFE);
        pes[12] = (byte) (pts >> 7);
        pes[13] = (byte) (0x01 | (pts << 1) & 0xFE);
        byte[] packet = header(pid, true, 0x30);
        int adaptationLength = 184 - 1 - pes.length;
        packet[4] = (byte) adaptationLength;
        packet[5] = (byte) ((randomAccess ? 0x40 : 0) | (pcr >= 0 ? 0x10 : 0));
        int p = 6;
        if (pcr >= 0) {
            packet[p++] = (byte) (pcr >> 25);
            packet[p++] = (byte) (pcr >> 17);
            packet[p++] = (byte) (pcr >> 9);
            packet[p++] = (byte) (pcr >> 1);
            packet[p++] = (byte) ((pcr & 1) << 7 | 0x7E);
            packet[p++] = 0;
        }
        while (p < 5 + adaptationLength) {
            packet[p++] = (byte) 0xFF;
        }
        System.arraycopy(pes, 0, packet, p, pes.length);
        out.write(packet, 0, 188);
    }

    private byte[] header(int pid, boolean payloadUnitStart, int adaptationControl) {
        byte[] packet = new byte[188];
        packet[0] = 0x47;
        packet[1] = (byte) ((payloadUnitStart ? 0x40 : 0) | pid >> 8);
        packet[2] = (byte) pid;
        packet[3] = (byte) (adaptationControl | continuityCounters[pid]);
        continuityCounters[pid] = (continuityCounters[pid] + 1) & 0x0F;
        return packet;
    }

    /** CRC-32 of MPEG-2 PSI sections (polynomial 0x04C11DB7, initial value all ones). */
    private static int crc32(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}
