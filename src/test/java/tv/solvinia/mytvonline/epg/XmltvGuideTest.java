package tv.solvinia.mytvonline.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.solvinia.mytvonline.epg.EpgHost.channel;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.epg.adapter.EpgGridAdapter;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.view.EpgGridItemView;
import tv.solvinia.mytvonline.leanback.view.EpgGridRowView;
import tv.solvinia.mytvonline.leanback.view.EpgVerticalGridView;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

/**
 * The full guide of a playlist server: its XMLTV (plain or gzip) downloaded and parsed into the EPG
 * database, and shown in the grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class XmltvGuideTest {
    /** City News in stubs/data/iptv.json: half-hour slots cycling through six shows. */
    static final String[] CITY_NEWS = {"Morning Bulletin", "Weather Watch", "Business Hour", "World Report",
            "Evening Bulletin", "Late News"};

    private EpgHost mHost;

    @Before
    public void setUp() {
        mHost = new EpgHost(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mHost.release();
    }

    static String cityNewsShowAt(long timeMs) {
        return CITY_NEWS[(int) ((timeMs / 1800000L) % CITY_NEWS.length)];
    }

    private void guideIsStored(String epgPath) throws Exception {
        mHost.connectPlaylist(epgPath);
        EpgHost.awaitFullGuide();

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
        assertEquals(current.getName(), EpgManager.getInstance().getNowPlayingEpg(cityNews).getName());
    }

    @Test
    public void plainXmltvIsStored() throws Exception {
        guideIsStored("/epg.xml");
    }

    @Test
    public void gzipXmltvIsStoredAndShowsInTheGrid() throws Exception {
        guideIsStored("/epg.xml.gz");

        // the grid as EpgGridFragment sets it up: the visible window from the full hour, the channels of the group
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        long now = System.currentTimeMillis();
        long start = now - now % 3600000L;
        EpgTimeManager.getInstance().setVisibleViewStartTime(start);
        EpgTimeManager.getInstance().setFocusTime(now);
        EpgVerticalGridView grid = new EpgVerticalGridView(activity, null);
        activity.setContentView(grid);
        EpgGridAdapter adapter = new EpgGridAdapter(activity);
        grid.setAdapter(adapter);
        adapter.setChannels(LiveManager.getInstance().getAllChannelList(0), LiveManager.getInstance().getGroup());
        List<EpgGridItemView> cells = new ArrayList<>();
        EpgHost.await("the first row's programmes", () -> {
            cells.clear();
            if (grid.getChildCount() > 0) {
                collect((EpgGridRowView) grid.getChildAt(0), cells);
            }
            return cells.size() == 5 && cells.get(3).getEpg() != null;
        });
        int margin = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.epg_presenter_margin);
        int previousRight = 0;
        for (int i = 0; i < cells.size(); i++) {
            EpgGridItemView cell = cells.get(i);
            // a programme that had ended when the guide was parsed is not stored: its time shows no information
            long slotStart = start + i * 1800000L;
            assertEquals(slotStart + 1800000L <= now ? activity.getString(R.string.noinfo) : cityNewsShowAt(slotStart),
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

    private static void collect(ViewGroup group, List<EpgGridItemView> cells) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EpgGridItemView) {
                cells.add((EpgGridItemView) group.getChildAt(i));
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                collect((ViewGroup) group.getChildAt(i), cells);
            }
        }
    }
}
