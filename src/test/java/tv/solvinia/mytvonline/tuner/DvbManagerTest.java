package tv.solvinia.mytvonline.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.tuner.TunerStandInService;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

@RunWith(RobolectricTestRunner.class)
public class DvbManagerTest {
    /**
     * Listener events in arrival order, as short strings such as "start 21 2/2", so a whole scan
     * can be compared with one list.
     */
    private final List<String> mEvents = new ArrayList<>();

    private final DvbManager.OnAutoScanListener mScanListener = new DvbManager.OnAutoScanListener() {
        @Override
        public void onTuneStarted(FrequencyData.FrequencyChannel channel, int total, int remain) {
            mEvents.add("start " + channel.getChannelNumber() + " " + remain + "/" + total);
        }

        @Override
        public void onTuneEnded(FrequencyData.FrequencyChannel channel, int total, int remain) {
            mEvents.add("end " + channel.getChannelNumber());
        }

        // Found services are not recorded, so the event list holds only tune starts, tune ends,
        // the end of the scan and failures.
        @Override
        public void onChannelSearched(Bundle data) {
        }

        @Override
        public void onEnded(boolean stopped) {
            mEvents.add("ended " + stopped);
        }

        @Override
        public void onScanFailed() {
            mEvents.add("failed");
        }
    };

    @Before
    public void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        StandIns.register(app);
        Intent intent = new Intent(StandIns.TV_SERVICE_ACTION).setPackage(StandIns.TV_SERVICE_PACKAGE);
        // The binder only arrives once the main looper runs, which is why the looper is idled
        // right after this call and before the manager is used.
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MOLTvManager.getInstance().refreshTvServiceBinder(ISystemAppService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        // The notify listener is added after the binder is refreshed, so it registers with a
        // connected TV service.
        MOLTvManager.getInstance().addNotifyListener();
        DvbManager.get().init();
        DvbManager.get().bind(app);
        idle(100);
    }

    @After
    public void release() {
        TunerStandInService.detach();
        DvbManager.get().release(RuntimeEnvironment.getApplication());
        MOLTvManager.getInstance().release();
    }

    /**
     * Advances the main looper in 20 ms steps and sleeps 5 ms of real time between steps, so
     * background threads can post their results. For example, idle(100) runs five steps.
     */
    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Channel numbers map to centre frequencies (100 kHz) and back, per country; 474 MHz is UHF 21. */
    @Test
    public void frequencyTablesOfTheCountries() {
        // Frequencies are given in units of 100 kHz, so 4740 is 474 MHz, the centre of UHF 21. The
        // value 4741 is not a centre and gives null.
        FrequencyData.FrequencyChannel uhf21 = DvbManager.Companion.getFrequencyChannel(DvbCountry.DEFAULT, 4740);
        assertEquals(21, uhf21.getChannelNumber());
        assertEquals(474_000_000L, uhf21.getRealFrequency());
        assertEquals(8_000_000, uhf21.getRealBandWidth());
        assertNull(DvbManager.Companion.getFrequencyChannel(DvbCountry.DEFAULT, 4741));
        FrequencyData.FrequencyChannel vhf5 = DvbManager.getChannels(DvbCountry.DEFAULT.getValue()).get(0);
        assertEquals(5, vhf5.getChannelNumber());
        // The first channel of the default table is VHF 5, and its bandwidth is given in MHz, not
        // in Hz like getRealBandWidth.
        assertEquals(7, vhf5.getBandwidth());
        assertEquals(DvbCountry.UK, DvbCountry.getCountry(6));
        // An unknown country value falls back to DEFAULT instead of failing.
        assertEquals(DvbCountry.DEFAULT, DvbCountry.getCountry(99));
    }

    /** The scan tunes each channel in turn: a locked one waits for the service's scan, an unlocked one moves on. */
    @Test
    public void autoScanTunesEachChannelAndEnds() {
        TunerStandInService.attach(2, 474_000_000L);
        idle(100);
        assertTrue(DvbManager.get().isAttached());
        // Entries 8 and 9 of the default table, which are UHF 21 and 22, keep the scan to two
        // tunes.
        List<FrequencyData.FrequencyChannel> channels = new ArrayList<>(DvbManager.getChannels(DvbCountry.DEFAULT.getValue()).subList(8, 10));
        DvbManager.get().registerOnAutoScanListener(mScanListener);
        DvbManager.get().startAutoScan(channels, 0);
        // Waits for the scan's end, up to 10 s: on a busy machine it can take longer than 500 ms.
        for (int i = 0; i < 20 && mEvents.stream().noneMatch(e -> e.startsWith("ended")); i++) {
            idle(500);
        }

        // The remain count goes down from the total, 2/2 then 1/2. "ended false" means the scan
        // ran out of channels rather than being stopped.
        assertEquals(List.of("start 21 2/2", "end 21", "start 22 1/2", "end 22", "ended false"), mEvents);
    }


    /**
     * A DVB-T tuner with the ATSC country chosen moves the scan to the default T country and resets
     * the server's DVB-T2 mode; checked again, nothing changes.
     */
    @Test
    public void aDvbTTunerLeavesTheAtscCountry() {
        TunerStandInService.attach(2, 474_000_000L);
        idle(100);
        BaseDvbManager.setCountry(DvbCountry.ATSC.getValue());
        int id = MOLTvManager.getInstance().molAddDvbT2Server4Scan("1", "0", "0000", "0");
        MolServerInfo server = MOLTvManager.getInstance().molGetServerInfo(id);

        // The first check returns true because it changed the country. The second check, after the
        // reset, finds nothing left to change and returns false.
        assertTrue(DvbManager.checkCountry(server));
        assertEquals(DvbCountry.DEFAULT, BaseDvbManager.getCountry());
        assertEquals("0", MOLTvManager.getInstance().molGetServerInfo(id).getDvbT2Mode());
        assertFalse(DvbManager.checkCountry(server));
    }
}
