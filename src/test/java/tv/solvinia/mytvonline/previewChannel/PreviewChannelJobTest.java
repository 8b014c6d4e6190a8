/*
 * Drives the live screen with LiveHost key presses until PreviewChannelManager holds a program. It
 * then checks that single program's title and launch intent. It also checks that the program's
 * channel is the one found by the favourite group's internal id. It runs under television,
 * landscape, 960x540 dp qualifiers.
 */
package tv.solvinia.mytvonline.previewChannel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.tvprovider.media.tv.PreviewProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import tv.solvinia.mytvonline.live.LiveHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PreviewChannelJobTest {

    /** A channel made favourite gets a program on the home-screen channel of its favourite group. */
    @Test
    public void favouriteChannelsProgramIsWrittenAndReadBack() throws Exception {
        LiveHost host = new LiveHost();
        host.start();
        host.press("BACK");
        host.run(1000);
        host.press("DPAD_UP");
        host.press("PROG_BLUE");
        // Waits until the program list is no longer empty, rather than for a fixed time.
        host.runUntil(() -> !PreviewChannelManager.Companion.getAllPrograms().isEmpty());

        List<PreviewProgram> programs = PreviewChannelManager.Companion.getAllPrograms();
        assertEquals(1, programs.size());
        PreviewProgram program = programs.get(0);
        assertEquals("City News", program.getTitle());
        Intent intent = program.getIntent();
        // The launch intent carries the LIVE_FAV index and the host's server id; -1 defaults make
        // a missing extra fail.
        assertEquals(PreviewChannelManager.ChannelType.LIVE_FAV.getIdx(), intent.getIntExtra("channel_type", -1));
        assertEquals(host.serverId, intent.getIntExtra("server_id", -1));
        // The channel id, kept as text, is parsed and must equal the program's own channel id.
        assertEquals(program.getChannelId(), Long.parseLong(PreviewChannelManager.Companion.getChannelId(
                PreviewChannelManager.Companion.getChannelInternalId(host.serverId, "Home", "live.favorite.32769").getFirst())));
    }
}
