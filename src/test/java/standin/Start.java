package standin;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;

import standin.tuner.TunerStandInService;
import tv.solvinia.mytvonline.IntroActivity;
import tv.solvinia.mytvonline.MolService;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.vod.service.VodService;

/**
 * The start (README): the app in Robolectric with the stand-ins of the box. Registers the stand-in
 * services and servers, launches IntroActivity as the launcher does, then reads commands one a line from
 * the file in -Dcommands (or standard input): a KeyEvent.KEYCODE_ name, "long <KEY>" (held), "text <words>"
 * (${server} is the local server's address), "wait <ms>",
 * "dump" or "shot <file.png>". After each key it prints the dump. -Dlog=true prints the app's log too;
 * -Dtuner=<type>:<Hz>,<Hz>... plugs in a USB tuner with signal on those frequencies; -Dstandin.port sets the
 * local server's port (48080). The data directory and the app's preferences are kept between runs; the
 * host's clock starts at the wall-clock time.
 */
@RunWith(Start.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {
    /** Where the start keeps the app's preferences between runs (the box's place for them). */
    static final String PREFERENCES = "/data/data/tv.solvinia.mytvonline.real/shared_prefs";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        System.setProperty("standin.port", System.getProperty("standin.port", "48080"));
        String server = StandIns.registerKeepingData(app);
        System.out.println("local server: " + server);
        // the hosts the code names (image.tmdb.org, firmware.example) reach the local server through the
        // JVM's HTTP proxy setting; local addresses stay direct (the default http.nonProxyHosts)
        System.setProperty("http.proxyHost", URI.create(server).getHost());
        System.setProperty("http.proxyPort", String.valueOf(URI.create(server).getPort()));
        String tuner = System.getProperty("tuner", "");
        if (!tuner.isEmpty()) {
            String[] typeAndHz = tuner.split(":", 2);
            TunerStandInService.attach(Integer.parseInt(typeAndHz[0]), typeAndHz.length < 2 ? new long[0]
                    : Arrays.stream(typeAndHz[1].split(",")).mapToLong(Long::parseLong).toArray());
        }
        Host host = new Host(app);
        // the app's own services that it binds: made ready for their bind intents
        host.bindable(MolService.class, new Intent(app, MolService.class),
                new Intent(app, MolService.class).setAction("ACTION_STARTED_BY_LIVE"));
        host.bindable(VodService.class, new Intent(app, VodService.class));
        host.bindable(EpgService.class, new Intent(app, EpgService.class));
        try {
            run(host, server);
        } catch (RuntimeException e) {
            // the app stopped, as it would on the box: say why and end
            StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
            System.out.println("the app stopped: " + e + (at == null ? "" : " at " + at));
            System.setProperty("standin.stopped", "true");
        }
    }

    /** A stopped app's process ends on the box: what its teardown throws here is left unsaid. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            System.setProperty("standin.start", "true");
        }

        @Override
        protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
            try {
                super.afterTest(method, bootstrappedMethod);
            } catch (RuntimeException e) {
                if (!Boolean.getBoolean("standin.stopped")) {
                    throw e;
                }
            }
        }
    }

    /**
     * Before the app is created, as on the box: the host's clock is the wall clock, and the app's
     * preferences are those it kept ({@link #PREFERENCES}), as /data/vendor/db is kept.
     */
    static void beforeTheApp(Application app) {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        File kept = new File(PREFERENCES);
        File prefs = new File(app.getDataDir(), "shared_prefs");
        kept.mkdirs();
        prefs.delete();
        try {
            Files.createSymbolicLink(prefs.toPath(), kept.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void run(Host host, String server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(app, IntroActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        System.out.print(host.dump());
        String file = System.getProperty("commands");
        try (BufferedReader in = new BufferedReader(file == null || file.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                String[] words = line.split("\\s+", 2);
                switch (words[0]) {
                    case "dump":
                        System.out.print(host.dump());
                        break;
                    case "wait":
                        host.settle(Long.parseLong(words[1]));
                        break;
                    case "text":
                        host.text(words.length > 1 ? words[1].replace("${server}", server) : "");
                        break;
                    case "shot":
                        host.shot(new File(words[1]));
                        break;
                    case "long":
                        host.longKey(words[1]);
                        System.out.print(host.dump());
                        break;
                    default:
                        host.key(words[0]);
                        System.out.print(host.dump());
                }
                if (host.ended()) {
                    System.out.println("the app ended");
                    return;
                }
            }
        }
    }
}
