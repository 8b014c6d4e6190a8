/*
 * Checks the two load controls built by SolviniaLoadControlCenter, which can only be built once a
 * system property marks the HAL service as running. The data-side control is exercised first: it
 * forwards track selection to the callback, then the test checks its start and loading limits. The
 * render-side control is checked next. It starts from a threshold stored in SolviniaDatabase under
 * the host of the last transfer the bandwidth meter saw, and rebuffering raises that threshold.
 * Both sides share one center, database directory and meter.
 */
package tv.solvinia.mytvonline.exolib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowSystemProperties;

import tv.solvinia.mytvonline.exolib.upstream.SolviniaBandwidthMeter;
import tv.solvinia.mytvonline.exolib.util.SolviniaDatabase;

@RunWith(RobolectricTestRunner.class)
public class LoadControlTest {

    /**
     * Behind the HAL check: the data side starts at 2.5 s and loads up to 20.4 s; the render side
     * starts at the threshold learned for the stream's host and raises it after a quick rebuffer.
     */
    @Test
    public void startThresholdsAndHostCache() {
        Context context = RuntimeEnvironment.getApplication();
        SolviniaDatabase.Directory db = SolviniaDatabase.getSingletonInstance(context).open();
        SolviniaBandwidthMeter.BaseBandwidthMeter meter =
                SolviniaBandwidthMeter.getSingletonInstance(context).createBandwidthMeter(1);
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but still has to record the call.
        boolean[] tracksSelected = new boolean[1];
        SolviniaLoadControlCenter.LoadControlCallback callback = new SolviniaLoadControlCenter.LoadControlCallback() {
            @Override
            public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups,
                                         TrackSelectionArray trackSelections) {
                tracksSelected[0] = true;
            }
        };
        // While the service property is unset, construction must fail with ArithmeticException;
        // any other outcome fails the test.
        try {
            new SolviniaLoadControlCenter(context, meter, db, callback);
            fail("starts without the HAL service");
        } catch (ArithmeticException expected) {
        }
        // Robolectric's shadow makes the property readable as "running" for the rest of this test.
        ShadowSystemProperties.override("init.svc.hwan-1-1", "running");
        SolviniaLoadControlCenter center = new SolviniaLoadControlCenter(context, meter, db, callback);

        LoadControl data = center.getDataLoadControl();
        data.onPrepared();
        // Empty arrays are enough: the assertion only checks that the call reaches the callback
        // passed to the center.
        data.onTracksSelected(new Renderer[0], new TrackGroupArray(), new TrackSelectionArray());
        assertTrue(tracksSelected[0]);
        // Buffered durations are in microseconds, so 2_400_000 is 2.4 s, just under the 2.5 s
        // start threshold.
        assertFalse(data.shouldStartPlayback(2_400_000, 1f, false));
        assertTrue(data.shouldStartPlayback(2_500_000, 1f, false));
        // 20.0 s buffered is still below the 20.4 s ceiling; at exactly 20.4 s loading stops.
        assertTrue(data.shouldContinueLoading(20_000_000, 1f));
        assertFalse(data.shouldContinueLoading(20_400_000, 1f));

        // A threshold learned for this host in an earlier session is where the render side starts.
        db.write("/HostPbCache/iptv.host", 1_300_000L);
        // The transfer's URI host "iptv.host" is the key suffix written just above, so the render
        // side reads the stored 1.3 s.
        meter.onTransferStart(null, new DataSpec(Uri.parse("http://iptv.host/live/1.ts")), true);
        LoadControl render = center.getRenderLoadControl();
        render.onPrepared();
        assertFalse(render.shouldStartPlayback(1_200_000, 1f, false));
        assertTrue(render.shouldStartPlayback(1_300_000, 1f, false));
        // A rebuffer soon after the start raises it by 200 ms.
        center.onRenderStoped();
        // 1.3 s + 0.2 s = 1.5 s, so 1.4 s no longer starts playback and 1.5 s does.
        assertFalse(render.shouldStartPlayback(1_400_000, 1f, false));
        assertTrue(render.shouldStartPlayback(1_500_000, 1f, false));
    }
}
