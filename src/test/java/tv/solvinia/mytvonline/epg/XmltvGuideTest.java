package tv.solvinia.mytvonline.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.solvinia.mytvonline.epg.EpgHost.channel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.view.EpgGridItemView;
import tv.solvinia.mytvonline.leanback.view.EpgGridRowView;
import tv.solvinia.mytvonline.live.page.EpgGridFragment;
import tv.solvinia.mytvonline.real.R;

/**
 * The full guide of a playlist server: its XMLTV (plain or gzip) downloaded and parsed into the EPG
 * database, and shown in the grid that GUIDE opens on the live screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class XmltvGuideTest {
    /** City News in stubs/data/iptv.json: half-hour slots cycling through six shows. */
    static final String[] CITY_NEWS = {"Morning Bulletin", "Weather Watch", "Business Hour", "World Report",
            "Evening Bulletin", "Late News"};

    public static String cityNewsShowAt(long timeMs) {
        return CITY_NEWS[(int) ((timeMs / 1800000L) % CITY_NEWS.length)];
    }

    /** The programme cells of the grid's row of that channel. */
    static List<EpgGridItemView> gridRow(View root, String channel) {
        List<EpgGridItemView> cells = new ArrayList<>();
        List<EpgGridRowView> rows = new ArrayList<>();
        collect(root, EpgGridRowView.class, rows);
        for (EpgGridRowView row : rows) {
            TextView name = row.findViewById(R.id.epg_grid_channel_name);
            if (name != null && channel.equals(name.getText().toString())) {
                collect(row, EpgGridItemView.class, cells);
            }
        }
        return cells;
    }

    public static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, found);
            }
        }
    }

    private AppHost guideIsStored(String epgPath) throws Exception {
        AppHost host = mHost = AppHost.playlist(epgPath);
        host.start();
        host.runUntil(() -> EpgService.getEpgAllState().getState() == EpgService.EPG_ALL_COMPLETE);

        long now = System.currentTimeMillis();
        ServiceInfo cityNews = channel("City News");
        ArrayList<Epg> guide = EpgManager.getInstance().getChannelEpg(cityNews, now, 3);
        assertEquals(3, guide.size());
        Epg current = guide.get(0);
        long slotStart = now - now % 1800000L;
        assertEquals(slotStart, current.getStartTimeMs());
        assertEquals(slotStart + 1800000L, current.getEndTimeMs());
        assertEquals(cityNewsShowAt(now), current.getName());
        assertEquals(cityNewsShowAt(now + 1800000L), guide.get(1).getName());
        assertEquals(current.getName() + " on City News.", EpgManager.getInstance().getEpgDescription(cityNews, current));
        return host;
    }

    private AppHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.release();
        }
    }

    @Test
    public void plainXmltvIsStored() throws Exception {
        guideIsStored("/epg.xml");
    }

    @Test
    public void gzipXmltvIsStoredAndShowsInTheGrid() throws Exception {
        AppHost host = guideIsStored("/epg.xml.gz");

        host.press("GUIDE");
        assertTrue(host.top() instanceof EpgGridFragment);
        long now = System.currentTimeMillis();
        long start = now - now % 3600000L;
        View root = host.current().getWindow().getDecorView();
        // two hours and the extra time from the full hour: four half hours and the start of the fifth
        host.runUntil(() -> gridRow(root, "City News").size() == 5 && gridRow(root, "City News").get(3).getEpg() != null);
        List<EpgGridItemView> cells = gridRow(root, "City News");
        int margin = root.getResources().getDimensionPixelSize(R.dimen.epg_presenter_margin);
        int previousRight = 0;
        for (int i = 0; i < cells.size(); i++) {
            EpgGridItemView cell = cells.get(i);
            // a programme that had ended when the guide was parsed is not stored: its time shows no information
            long slotStart = start + i * 1800000L;
            assertEquals(slotStart + 1800000L <= now ? root.getContext().getString(R.string.noinfo) : cityNewsShowAt(slotStart),
                    ((TextView) cell.findViewById(R.id.epg_grid_horizontal_name)).getText().toString());
            // each cell keeps a side margin to its neighbours and stays inside the row's time area
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
            assertTrue(lp.width > 0);
            if (i > 0) {
                assertTrue("cell " + i + " starts at " + lp.leftMargin + ", the one before ends at " + previousRight,
                        lp.leftMargin - previousRight >= 2 * margin);
            }
            previousRight = lp.leftMargin + lp.width;
        }
        assertTrue(previousRight <= ((ViewGroup) cells.get(0).getParent()).getWidth());
    }
}
