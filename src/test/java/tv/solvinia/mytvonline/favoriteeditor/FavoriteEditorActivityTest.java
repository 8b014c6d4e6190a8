/*
 * Drives the favourites editor through its views as a user would, then compares the result with
 * what LiveFavoriteManager stored for the current service type. The helpers find dialogs among the
 * activity's fragments, read a grid's children and open a group's long-press menu. Each click or
 * typed name is followed by a 500 ms idle of the main looper, so dialogs and list updates have
 * landed before anything is checked. The editor test first connects an Xtream service through the
 * registration test's helpers. A second test checks the height of the history grid after an
 * animated insert.
 */
package tv.solvinia.mytvonline.favoriteeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.dialog.MainMenuFragmentTest;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelItemView;
import tv.solvinia.mytvonline.favoriteeditor.dialog.AddGroupDialog;
import tv.solvinia.mytvonline.favoriteeditor.dialog.HistoryGridView;
import tv.solvinia.mytvonline.favoriteeditor.dialog.MenuDialog;
import tv.solvinia.mytvonline.favoriteeditor.group.GroupItemView;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectionsServerActivityTest;
import tv.solvinia.mytvonline.register.TvServiceHost;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** A favourites group is added, renamed, filled, reordered and deleted in the favourites editor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyTvOnlineApp.class, qualifiers = "w960dp-h540dp")
public class FavoriteEditorActivityTest {

    @After
    public void release() {
        // MOLTvManager is a shared instance, so it is released after every test and the next test
        // does not inherit its state.
        MOLTvManager.getInstance().release();
    }

    private static void idle() {
        // Advances the paused main looper by 500 ms of clock time and runs the posted and delayed
        // work due by then; every UI step below relies on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Returns the first fragment of the given class that the activity's fragment manager holds, or
     * fails the test with the class name, so a dialog that did not open shows up as a named error
     * instead of a null.
     */
    private static <T> T dialog(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<View> children(FragmentActivity activity, int gridId) {
        ViewGroup grid = activity.findViewById(gridId);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            views.add(grid.getChildAt(i));
        }
        return views;
    }

    /**
     * Finds a group view by its shown name; every child of group_list_grid_view is cast to
     * GroupItemView, so the grid must hold only such views.
     */
    private static GroupItemView group(FragmentActivity activity, String name) {
        for (View v : children(activity, R.id.group_list_grid_view)) {
            if (name.equals(((GroupItemView) v).getName())) {
                return (GroupItemView) v;
            }
        }
        throw new AssertionError("no group " + name);
    }

    /**
     * Focuses and long-presses a group, then clicks the menu entry at position, passed as both
     * position and id with a null view; in the test, 1 renames and 2 deletes.
     */
    private static void menu(FragmentActivity activity, GroupItemView view, int position) {
        view.requestFocus();
        view.performLongClick();
        idle();
        ListView list = dialog(activity, MenuDialog.class).getView().findViewById(R.id.list_view);
        list.performItemClick(null, position, position);
        idle();
    }

    /**
     * Group names are read from LiveFavoriteManager rather than from the grid, so the checks cover
     * what was stored and not only what is shown.
     */
    private static List<String> favoriteGroups() {
        List<String> names = new ArrayList<>();
        for (GroupItem group : LiveFavoriteManager.getInstance().getGroupList(LiveManager.getInstance().getServiceType())) {
            names.add(group.getName());
        }
        return names;
    }

    private static List<String> favorites(String groupName) {
        List<String> names = new ArrayList<>();
        for (GroupItem group : LiveFavoriteManager.getInstance().getGroupList(LiveManager.getInstance().getServiceType())) {
            if (group.getName().equals(groupName)) {
                // Channels are collected in the order the manager returns them, which is the order
                // the reorder step compares; if two groups shared the name, their channels would
                // be appended together.
                for (ServiceInfo s : LiveFavoriteManager.getInstance().getServiceInfoList(group.getId(),
                        LiveManager.getInstance().getServiceType(), 3)) {
                    names.add(s.getName());
                }
            }
        }
        return names;
    }

    @Test
    public void aGroupIsAddedRenamedFilledReorderedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An Xtream service is connected first through the registration test's helper and the
        // bound TV service host, so the editor has live groups and channels to offer.
        ConnectionsServerActivityTest.connectXtream(app, TvServiceHost.bind(app));
        FavoriteEditorActivity activity = Robolectric.buildActivity(FavoriteEditorActivity.class).setup().get();
        idle();

        // add
        children(activity, R.id.group_list_grid_view).get(0).performClick();
        idle();
        AddGroupDialog add = dialog(activity, AddGroupDialog.class);
        ((EditText) add.getView().findViewById(R.id.group_name_edit_text)).setText("Evening");
        add.getView().findViewById(R.id.button_ok).performClick();
        idle();
        // The group list is passed as the message, so a failure shows which groups were stored.
        assertTrue(favoriteGroups().toString(), favoriteGroups().contains("Evening"));

        // rename
        menu(activity, group(activity, "Evening"), 1);
        AddGroupDialog rename = dialog(activity, AddGroupDialog.class);
        EditText name = rename.getView().findViewById(R.id.group_name_edit_text);
        assertEquals("Evening", name.getText().toString());
        name.setText("Night");
        rename.getView().findViewById(R.id.button_ok).performClick();
        idle();
        assertTrue(favoriteGroups().toString(), favoriteGroups().contains("Night"));
        assertFalse(favoriteGroups().contains("Evening"));

        // fill: the first three channels of the first live group
        group(activity, "Night").requestFocus();
        idle();
        activity.findViewById(R.id.channel_list_title_add_channels).performClick();
        idle();
        ViewGroup groupChannels = activity.findViewById(R.id.group_channel_list);
        // The channel grid is the first child of channel_grid_container inside group_channel_list;
        // the first three ChannelItemViews are clicked, and their names are kept in click order as
        // the expected content.
        ViewGroup grid = (ViewGroup) ((ViewGroup) groupChannels.findViewById(R.id.channel_grid_container)).getChildAt(0);
        List<String> added = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ChannelItemView channel = (ChannelItemView) grid.getChildAt(i);
            channel.performClick();
            added.add(((tv.solvinia.mytvonline.favoriteeditor.channels.ChannelItem) channel.getItem()).serviceInfo.getName());
        }
        // Confirming the selection must leave Night holding exactly those three channels, in the
        // order they were clicked.
        activity.findViewById(R.id.add_channels_button_three).performClick();
        idle();
        assertEquals(added, favorites("Night"));

        // reorder: the first channel moves down one place
        View first = children(activity, R.id.channel_list_grid).get(0);
        first.requestFocus();
        // The long press starts the move, the DPAD_DOWN pair moves the channel one place, and BACK
        // is sent only as a key-up to end it.
        first.performLongClick();
        idle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        List<String> reordered = new ArrayList<>(added);
        // With the added names A, B, C, the first is removed and inserted again at index 1, which
        // gives B, A, C as the expected order.
        reordered.add(1, reordered.remove(0));
        assertEquals(reordered, favorites("Night"));

        // delete
        menu(activity, group(activity, "Night"), 2);
        // Menu entry 2 asks for deletion, and the first button of the TwoButtonDialog confirms it.
        dialog(activity, TwoButtonDialog.class).getDialog().findViewById(R.id.first_btn).performClick();
        idle();
        assertFalse(favoriteGroups().toString(), favoriteGroups().contains("Night"));
    }

    @Test
    public void historyGridFitsARowInsertedWithAnimation() {
        // The history grid is hosted alone in the plain host activity of MainMenuFragmentTest,
        // without the editor around it.
        FragmentActivity activity = Robolectric.setupActivity(MainMenuFragmentTest.HostActivity.class);
        HistoryGridView grid = new HistoryGridView(activity);
        activity.setContentView(grid);
        grid.getHistoryAdapter().addItem("news");
        grid.getHistoryAdapter().notifyDataSetChanged();
        idle();
        grid.getHistoryAdapter().addItem(0, "sport");
        // Unlike the first item, which was added with notifyDataSetChanged, sport arrives through
        // notifyItemInserted and so goes through the insert animation before the idle.
        grid.getHistoryAdapter().notifyItemInserted(0);
        idle();
        // The grid's layout height must equal two item heights of fav_edit_ch_item_height in
        // pixels, so both entries fit after the animated insert.
        assertEquals(2 * activity.getResources().getDimensionPixelSize(R.dimen.fav_edit_ch_item_height),
                grid.getLayoutParams().height);
    }
}
