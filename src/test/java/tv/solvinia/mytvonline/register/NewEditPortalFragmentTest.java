/*
 * Sets the portal form's EPG offset and MAC prefix through its list and input dialogs, connects
 * the portal, then checks that both were saved in MolServerInfo. Clicking an option row opens a
 * list dialog tagged ListDialog, and choose selects and clicks a row in that dialog's grid. idle
 * advances the main looper 300 ms after each step, so dialogs have appeared or closed before the
 * next lookup.
 */
package tv.solvinia.mytvonline.register;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.leanback.widget.VerticalGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** The portal form's options: an EPG offset and a custom MAC prefix are chosen and saved with the portal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyTvOnlineApp.class, qualifiers = "w960dp-h540dp")
public class NewEditPortalFragmentTest {

    @After
    public void release() {
        MOLTvManager.getInstance().release();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Clicks the row at position of the list dialog that is showing. */
    private static void choose(ConnectionsServerActivity activity, int position) {
        // The dialog is looked up by tag, so it must already be showing; the caller's idle after
        // its click ensures that.
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ListDialog");
        VerticalGridView grid = list.getDialog().findViewById(R.id.vertical_grid);
        // Selecting the position makes the grid lay out and bind that row. The idle that follows
        // lets it finish, so findViewHolderForAdapterPosition returns a holder to click.
        grid.setSelectedPosition(position);
        idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static String value(ConnectionsServerActivity activity, int optionId) {
        // Reads the value text on an option row, which is what the form shows after a choice.
        return ((NewEditServerOptionItem) activity.findViewById(optionId)).getValueTextView().getText().toString();
    }

    @Test
    public void theEpgOffsetAndACustomMacPrefixAreSavedWithThePortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = TvServiceHost.bind(app);
        Intent intent = new Intent(app, ConnectionsServerActivity.class).putExtra("param_mol_server_type", "server_type_portal");
        ConnectionsServerActivity activity = Robolectric.buildActivity(ConnectionsServerActivity.class, intent).setup().get();
        idle();
        // Before any choice, the offset row shows the none string and the prefix row the default
        // string.
        assertEquals(activity.getString(R.string.none), value(activity, R.id.epg_offset_layout));
        assertEquals(activity.getString(R.string.default_str), value(activity, R.id.prefix_mac_layout));

        // offsets run from -6:00 to +6:00 in half hours; index 15 is +1:30
        activity.findViewById(R.id.epg_offset_layout).performClick();
        idle();
        // The saved getEpgOffset holds the chosen list index itself, 15, as the assertion after
        // connecting shows, not an offset in minutes.
        choose(activity, 15);
        assertEquals("+1:30", value(activity, R.id.epg_offset_layout));

        // custom prefix: hex digits only, upper case, six at most
        activity.findViewById(R.id.prefix_mac_layout).performClick();
        idle();
        // Row 2 of the prefix list opens the input dialog tagged PrefixMacInputDialogFragment.
        choose(activity, 2);
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrefixMacInputDialogFragment");
        EditText prefix = input.getDialog().findViewById(R.id.group_name_edit_text);
        for (String key : new String[]{"a", "b", "g", "1", "2", "c", "d", "e"}) {
            // Each key is inserted at the cursor one at a time, so it passes through the field's
            // filters as typing would. The g is rejected as not hex, and a, b, c and d are raised
            // to upper case. The e is dropped because AB12CD already has six characters.
            prefix.getText().insert(prefix.getSelectionEnd(), key);
        }
        assertEquals("AB12CD", prefix.getText().toString());
        // OK carries the typed prefix into the form's option row.
        input.getDialog().findViewById(R.id.button_ok).performClick();
        idle();
        assertEquals("AB12CD", value(activity, R.id.prefix_mac_layout));

        ((EditText) activity.findViewById(R.id.portal_nickname_edit)).setText("Xtream");
        ((EditPortalCustomEditText) activity.findViewById(R.id.portal_url_edit_container)).setText(base);
        ((TextView) activity.findViewById(R.id.portal_user_id_edit)).setText("demo");
        ((EditPortalCustomEditText) activity.findViewById(R.id.portal_password_edit_container)).setText("demo123");
        activity.findViewById(R.id.connect_btn).performClick();
        // Waits for the connect to finish the activity before the saved server is read.
        ConnectionsServerActivityTest.runUntilFinished(activity);

        MolServerInfo saved = MOLTvManager.getInstance().molGetServerInfos(0).get(0);
        assertEquals(15, saved.getEpgOffset());
        assertEquals("AB12CD", saved.getPrefixMac());
    }
}
