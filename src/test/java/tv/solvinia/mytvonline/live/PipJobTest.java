/*
 * Checks picture in picture from the live action bar. After the PiP button is clicked, DPAD_DOWN
 * and OK choose Sport One for the small window. The test then waits until the PiP player is ready
 * and checks both players and the window's label.
 */
package tv.solvinia.mytvonline.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PipJobTest {

    /** PiP from the action bar: the channel chosen in its list plays in the small window, and the live channel goes on. */
    @Test
    public void pipPlaysTheChosenChannelBesideTheLiveOne() throws Exception {
        LiveHost host = new LiveHost();
        LiveActivity live = host.start();
        live.findViewById(R.id.live_action_button_pip).performClick();
        host.run(500);
        host.press("DPAD_DOWN");
        host.press("DPAD_CENTER");
        // runUntil polls every 100 ms for up to 30 s of app time and fails with the host's dump if
        // the PiP player never reaches STATE_READY.
        host.runUntil(() -> LiveManager.getInstance().getPipExoPlayer().getPlaybackState() == Player.STATE_READY);

        assertEquals("Sport One", LiveManager.getInstance().getPipServiceInfo().getName());
        assertTrue(live.findViewById(R.id.live_pip_view).isShown());
        // The small window's label joins the channel number and the name, here 3. Sport One.
        assertEquals("3. Sport One", ((TextView) live.findViewById(R.id.live_pip_channel_name)).getText().toString());
        // The main player must still hold City News and keep playing while the PiP window plays.
        assertEquals("City News", LiveManager.getInstance().getChannelInfo().getName());
        assertTrue(((MyTvOnlineApp) live.getApplication()).getLivePlayer().isPlaying());
    }
}
