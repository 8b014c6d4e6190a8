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
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import tv.solvinia.mytvonline.exolib.TsPackets;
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

    @Before
    public void setUp() throws Exception {
        byte[] stream = buildStream();
        String expectedAuth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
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

    /** A URI without user info, opened after one with it, goes out without the earlier Authorization. */
    @Test
    public void laterUriWithoutUserInfoSendsNoAuthorization() throws Exception {
        List<String> sent = recordAuthorization();
        DataSource source = new SolviniaHttpDataSource.Factory("TestAgent").createDataSource();
        for (String userInfo : new String[] {"user:secret@", ""}) {
            source.open(new DataSpec(Uri.parse("http://" + userInfo + "127.0.0.1:" + server.getAddress().getPort() + "/auth")));
            source.close();
        }
        assertEquals(Arrays.asList("Basic dXNlcjpzZWNyZXQ=", null), sent);
    }

    /** Basic credentials use the standard Base64 alphabet: "user:~~~" goes out with '+', not '-'. */
    @Test
    public void basicCredentialsUseTheStandardAlphabet() throws Exception {
        List<String> sent = recordAuthorization();
        DataSource source = new SolviniaHttpDataSource.Factory("TestAgent").createDataSource();
        source.open(new DataSpec(Uri.parse("http://user:~~~@127.0.0.1:" + server.getAddress().getPort() + "/auth")));
        source.close();
        assertEquals("Basic dXNlcjp+fn4=", sent.get(0));
    }

    /** Each request to /auth adds the Authorization header it carried (null if none). */
    private List<String> recordAuthorization() {
        List<String> sent = new Vector<>();
        server.createContext("/auth", exchange -> {
            sent.add(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        return sent;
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

    /**
     * PAT, PMT (H.264 video carrying the PCR, AAC audio in English), then one PES packet a frame:
     * video every 40 ms, audio every 1920 ticks (1024 samples at 48 kHz).
     */
    private static byte[] buildStream() {
        TsPackets ts = new TsPackets()
                .section(0, TsPackets.pat(1, 1, PMT_PID))
                .section(PMT_PID, TsPackets.pmt(1, 0, VIDEO_PID,
                        new int[][] {{0x1B, VIDEO_PID}, {0x0F, AUDIO_PID}},
                        new byte[][] {null, TsPackets.descriptor(0x0A, new byte[] {'e', 'n', 'g', 0})}));
        long audioPts = FIRST_PTS;
        for (int frame = 0; frame < VIDEO_FRAMES; frame++) {
            long videoPts = FIRST_PTS + frame * 3600;
            ts.pes(VIDEO_PID, videoPts - 9000, 0xE0, videoPts, new byte[20]);
            for (; audioPts <= videoPts; audioPts += 1920) {
                ts.pes(AUDIO_PID, 0xC0, audioPts, new byte[20]);
            }
        }
        return ts.toByteArray();
    }
}
