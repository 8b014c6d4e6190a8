/*
 * Starts the app through LiveHost, which registers a playlist server and waits until live playback
 * runs. It then checks the live fragment, the channel list in playlist order, the tuned channel
 * and the name on the info bar.
 */
package tv.solvinia.mytvonline.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.page.LiveFragmentTv;
import tv.solvinia.mytvonline.real.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LiveScreenJobTest {
    private static List<String> names(List<ServiceInfo> channels) {
        List<String> names = new ArrayList<>();
        for (ServiceInfo s : channels) names.add(s.getName());
        return names;
    }

    /** The live page of the last connected server lists its TV channels and plays and shows the first. */
    @Test
    public void showsTheConnectedServersChannels() throws Exception {
        LiveHost host = new LiveHost();
        host.start();
        assertTrue(host.top() instanceof LiveFragmentTv);
        // The other live tests rely on these five channels and their order, for example Global 24
        // HD in second place and Sport One in third.
        assertEquals(List.of("City News", "Global 24 HD", "Sport One", "Motor TV", "Local Weather"),
                names(LiveManager.getInstance().getChannelList()));
        assertEquals("City News", LiveManager.getInstance().getChannelInfo().getName());
        TextView name = host.activity().findViewById(R.id.live_info_channel_name);
        // The info bar's channel name view must show the same first channel that LiveManager
        // reports.
        assertEquals("City News", name.getText().toString());
    }
}
