/*
 * Runs a DVB-T scan end to end. The setup binds the TV service, registers the tuner services,
 * initialises and binds DvbManager and attaches a tuner. It then adds a terrestrial server for
 * scanning and opens ConnectionsDvbActivity on it. The test clicks scan, reads the first frequency
 * shown, waits for the result dialog, checks its counts and focus, and clicks Watch to check the
 * activity's result and the channel LiveManager lists. release detaches the tuner and releases
 * MOLTvManager, so the next test starts unbound.
 */
package tv.solvinia.mytvonline.register.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.tuner.TunerStandIns;
import standin.tuner.TunerStandInService;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.TvServiceHost;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * The DVB-T scan screens: the scan walks the country's channels, showing each frequency, ends on the
 * result screen with the channels found counted and Watch focused, and Watch connects the terrestrial
 * server with those channels for the live screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyTvOnlineApp.class, qualifiers = "w960dp-h540dp")
public class DvbScanTest {

    @After
    public void release() {
        TunerStandInService.detach();
        MOLTvManager.getInstance().release();
    }

    @Test
    public void theScanShowsEachFrequencyAndEndsOnTheResultScreenWhoseWatchConnectsTheChannels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvServiceHost.bind(app);
        TunerStandIns.register(app);
        DvbManager.get().init();
        DvbManager.get().bind(app);
        TunerStandInService.attach(2, 184_500_000L);
        // Delivers the service bindings and the tuner attach before the server is added.
        shadowOf(Looper.getMainLooper()).idle();

        // The new server's database id is used to fetch its MolServerInfo, which the intent
        // carries to the activity.
        int dbId = MOLTvManager.getInstance().molAddDvbT2Server4Scan("0", "0", "0000", null);
        Intent intent = new Intent(app, ConnectionsDvbActivity.class)
                .putExtra("param_mol_server_info", MOLTvManager.getInstance().molGetServerInfo(dbId))
                .putExtra("param_dvb_data_req_mode", 3);
        ConnectionsDvbActivity activity = Robolectric.buildActivity(ConnectionsDvbActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.scanning_btn).performClick();

        // the first channel of the default list is VHF channel 5 at 177.5 MHz
        TextView frequency = null;
        // Runs the main looper one task at a time, up to 200 tasks, instead of idling. This reads
        // the first frequency as soon as its text ends in MHz, before later scan steps replace it.
        for (int i = 0; i < 200 && (frequency == null || !frequency.getText().toString().endsWith("MHz")); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            frequency = activity.findViewById(R.id.dvb_t2_search_top_info_freq_value);
        }
        assertEquals("177.5MHz", frequency.getText().toString());

        // The rest of the scan then runs in 100 ms looper steps with 10 ms sleeps, for up to 300
        // rounds, until the result dialog tagged DvbSearchResultFragment is added.
        for (int i = 0; i < 300 && activity.getSupportFragmentManager().findFragmentByTag("DvbSearchResultFragment") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        DialogFragment result = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DvbSearchResultFragment");
        assertTrue(result != null);

        // 184.5 MHz carries one TV service (stubs/data/dvb-t.txt)
        TextView tv = result.getDialog().findViewById(R.id.dvb_t2_search_result_tv_channel_count);
        TextView radio = result.getDialog().findViewById(R.id.dvb_t2_search_result_radio_channel_count);
        // The counts are read as text: one TV service and no radio service for the single
        // frequency that carries a service.
        assertEquals("1", tv.getText().toString());
        assertEquals("0", radio.getText().toString());
        View watch = result.getDialog().findViewById(R.id.dvb_t2_search_result_watch_btn);
        assertTrue(watch.isFocused());
        watch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // After Watch, the activity returns RESULT_OK with 1 under param_portal_activity_result
        // and a nonzero param_sat_index.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("param_portal_activity_result", 0));
        assertTrue(shadowOf(activity).getResultIntent().getIntExtra("param_sat_index", 0) != 0);
        // The service found at 184.5 MHz is first in LiveManager's list, which shows that Watch
        // connected the server with the scanned channels.
        assertEquals("Weather Now", LiveManager.getInstance().getAllChannelList(0).get(0).getName());
    }
}
