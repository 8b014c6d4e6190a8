package standin;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

import tv.solvinia.mytvonline.IntroActivity;
import tv.solvinia.mytvonline.MolService;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.vod.service.VodService;

/**
 * The start (README): the app in Robolectric with the stand-ins of the box. Registers the stand-in
 * services and servers, launches IntroActivity as the launcher does, then reads commands one a line from
 * the file in -Dcommands (or standard input): a KeyEvent.KEYCODE_ name, "text <words>" (${server} is the local server's
 * address), "wait <ms>",
 * "dump" or "shot <file.png>". After each key it prints the dump. -Dlog=true prints the app's log too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        String server = StandIns.register(app);
        System.out.println("local server: " + server);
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
                    default:
                        host.key(words[0]);
                        System.out.print(host.dump());
                }
            }
        }
    }
}
