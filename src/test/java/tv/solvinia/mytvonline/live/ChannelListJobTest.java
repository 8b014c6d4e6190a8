/*
 * Starts the app through LiveHost until live playback runs, then drives the channel list with
 * remote keys and checks what is shown, the group label and the number of items in the channel
 * adapter.
 */
package tv.solvinia.mytvonline.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.solvinia.mytvonline.real.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ChannelListJobTest {

    /** BACK hides the info bar, UP opens the channel list, LEFT its groups; OK on a group lists that group. */
    @Test
    public void channelListOpensAndItsGroupChanges() throws Exception {
        LiveHost host = new LiveHost();
        LiveActivity activity = host.start();
        host.press("BACK");
        // The 1000 ms run lets the info bar finish hiding before its visibility is checked.
        host.run(1000);
        assertFalse(activity.findViewById(R.id.live_layout).isShown());

        host.press("DPAD_UP");
        assertTrue(activity.findViewById(R.id.live_channel_list_layout).isShown());
        TextView group = activity.findViewById(R.id.live_group_name);
        RecyclerView channels = activity.findViewById(R.id.channel_list);
        assertEquals("Group: All", group.getText().toString());
        // The All group holds all five channels of the server's playlist.
        assertEquals(5, channels.getAdapter().getItemCount());

        host.press("DPAD_LEFT");
        assertTrue(activity.findViewById(R.id.group_list_frame).isShown());
        // One step down from the first group reaches News, which holds two channels, and the label
        // must change to Group: News.
        host.press("DPAD_DOWN");
        host.press("DPAD_CENTER");
        host.run(1000);
        assertFalse(activity.findViewById(R.id.group_list_frame).isShown());
        assertEquals("Group: News", group.getText().toString());
        assertEquals(2, channels.getAdapter().getItemCount());
    }
}
