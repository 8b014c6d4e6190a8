package tv.solvinia.mytvonline.onlineSubtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drabelia.asyncsubtitles.AsyncSubtitles;
import com.drabelia.asyncsubtitles.OSStatus;
import com.drabelia.asyncsubtitles.OSubtitle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandIns;

/** Sign-in, search and download of online subtitles against the local subtitle service. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSubtitleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private OnlineSubtitle onlineSubtitle;

    @Before
    public void setUp() {
        StandIns.register(RuntimeEnvironment.getApplication());
        onlineSubtitle = new OnlineSubtitle.Builder().setListener(new OnlineSubtitle.Listener() {
            @Override
            public void onSearchFinished(List<OSubtitle> items) {
                events.add(new Object[]{"search", items});
            }

            @Override
            public void onDownloadFinished(AsyncSubtitles.DownloadResult downloadResult) {
                events.add(new Object[]{"download", downloadResult});
            }

            @Override
            public void onSignInFinished(int pendingCommand, OSStatus status, String id, String token) {
                events.add(new Object[]{"signIn", pendingCommand, status, id, token});
            }

            @Override
            public void onRegisterFinished(OSStatus result, String username, String id, String password) {
                events.add(new Object[]{"register", result, username, id, password});
            }

            @Override
            public void onErrorOccurred(int error) {
                events.add(new Object[]{"error", error});
            }
        }).build();
        assertTrue(onlineSubtitle.initialize());
    }

    @After
    public void tearDown() {
        onlineSubtitle.release();
    }

    private Object[] next(String kind) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] e = events.poll(25, TimeUnit.MILLISECONDS);
            if (e != null) {
                assertEquals(kind, e[0]);
                return e;
            }
        }
        throw new AssertionError("no " + kind);
    }

    @Test
    public void searchAndDownloadAfterSignIn() throws Exception {
        onlineSubtitle.signIn(926, "viewer", "secret1");
        Object[] signIn = next("signIn");
        assertEquals(926, signIn[1]);
        assertEquals(OSStatus.OK, signIn[2]);
        assertEquals("viewer", signIn[3]);

        assertTrue(onlineSubtitle.search(0, 0, "harbour chase", "eng"));
        @SuppressWarnings("unchecked")
        List<OSubtitle> found = (List<OSubtitle>) next("search")[1];
        assertEquals(1, found.size());
        assertEquals("Harbour.Chase.eng.srt", found.get(0).getSubFileName());
        assertEquals("eng", found.get(0).getSubLanguageID());
        assertEquals(7.4, found.get(0).getMovieImdbRating(), 0.001);

        // an episode is searched by season and episode
        onlineSubtitle.search(1, 2, "Lighthouse Keepers", "eng");
        @SuppressWarnings("unchecked")
        List<OSubtitle> episode = (List<OSubtitle>) next("search")[1];
        assertEquals("7004", episode.get(0).getIDSubtitleFile());
        onlineSubtitle.search(1, 3, "Lighthouse Keepers", "eng");
        assertTrue(((List<?>) next("search")[1]).isEmpty());

        File target = new File(folder.getRoot(), "Harbour Chase.srt");
        onlineSubtitle.download(found.get(0), target.getPath());
        AsyncSubtitles.DownloadResult result = (AsyncSubtitles.DownloadResult) next("download")[1];
        assertTrue(result.succeed);
        assertEquals(OSStatus.OK, result.status);
        assertTrue(new String(Files.readAllBytes(target.toPath()), "UTF-8").contains("Nobody leaves the dock."));
    }

    @Test
    public void accountsAreChecked() throws Exception {
        onlineSubtitle.signIn(925, "viewer", "wrong");
        assertEquals(OSStatus.UNAUTHORIZED, next("signIn")[2]);
        // without a session nothing is searched
        assertFalse(onlineSubtitle.search(0, 0, "Harbour Chase", "eng"));

        onlineSubtitle.singUp("newviewer", "new@example.com", "pass99");
        Object[] register = next("register");
        assertEquals(OSStatus.OK, register[1]);
        assertEquals("new@example.com", register[2]);
        assertEquals("newviewer", register[3]);

        onlineSubtitle.singUp("newviewer", "other@example.com", "pass99");
        assertEquals(OSStatus.CONFLICT, next("register")[1]);

        onlineSubtitle.signIn(925, "newviewer", "pass99");
        Object[] signIn = next("signIn");
        assertEquals(OSStatus.OK, signIn[2]);
        assertEquals("pass99", signIn[4]);
    }
}
