/*
 * Binds TvServiceHost and saves portal servers through MOLTvManager. It then drives
 * ConnectionsServerActivity with clicks. One test edits a server in the portal form and deletes
 * another through the confirmation dialog. The other opens the playlist form and checks that an
 * empty URL stops the connection. MOLTvManager is released after each test, so saved servers do
 * not carry over.
 */
package tv.solvinia.mytvonline.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.portal.NewEditPortalFragment;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/** A saved server's menu: edit it in the portal form, delete it; and the form refuses an empty URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyTvOnlineApp.class)
public class ConnectMenuFragmentTest {
    private Application mApp;
    private String mBase;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The returned base address is the URL each saved server points at.
        mBase = TvServiceHost.bind(mApp);
    }

    @After
    public void release() {
        MOLTvManager.getInstance().release();
    }

    private ConnectionsServerActivity openMenu(int dbId) {
        // The menu opens for one saved server, passed as its MolServerInfo extra.
        Intent intent = new Intent(mApp, ConnectionsServerActivity.class)
                .putExtra("param_mol_server_info", MOLTvManager.getInstance().molGetServerInfo(dbId));
        ConnectionsServerActivity activity = Robolectric.buildActivity(ConnectionsServerActivity.class, intent).setup().get();
        // Idles the main looper so posted fragment and view work has run before the test clicks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void editsAServerInTheFormAndDeletesAnother() throws Exception {
        MOLTvManager tv = MOLTvManager.getInstance();
        // Saved with the password "wrong", so the edit must replace it. The second server is there
        // to be deleted.
        int edited = tv.molAddPortalServer("Xtream", mBase, "demo", "wrong", null, "0000", "0", 0, "0");
        int deleted = tv.molAddPortalServer("Old", mBase, "demo", "demo123", null, "0000", "0", 0, "0");

        ConnectionsServerActivity activity = openMenu(edited);
        activity.findViewById(R.id.menu_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NewEditPortalFragment);
        EditText nickname = activity.findViewById(R.id.portal_nickname_edit);
        assertEquals("Xtream", nickname.getText().toString());
        nickname.setText("Renamed");
        ((EditPortalCustomEditText) activity.findViewById(R.id.portal_password_edit_container)).setText("demo123");
        activity.findViewById(R.id.connect_btn).performClick();
        // Waits until the activity finishes after the connect, before its result code is read.
        ConnectionsServerActivityTest.runUntilFinished(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MolServerInfo saved = tv.molGetServerInfo(edited);
        assertEquals("Renamed", saved.getName());
        assertEquals("demo123", saved.getPassword());

        activity = openMenu(deleted);
        activity.findViewById(R.id.menu_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TwoButtonDialog");
        confirm.getDialog().findViewById(R.id.first_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the delete finishes the menu with 3 in param_portal_activity_result.
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("param_portal_activity_result", 0));
        assertNull(tv.molGetServerInfo(deleted));
        // Only the edited server is left in the list read with 0.
        assertEquals(1, tv.molGetServerInfos(0).size());
    }

    @Test
    public void theFormRefusesAnEmptyUrl() {
        Intent intent = new Intent(mApp, ConnectionsServerActivity.class)
                .putExtra("param_mol_server_type", "server_type_playlist");
        ConnectionsServerActivity activity = Robolectric.buildActivity(ConnectionsServerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.playlist_nickname_edit)).setText("Home");
        activity.findViewById(R.id.connect_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Compared with the toast's exact text.
        assertEquals("Connet Fail : Url Empty", ShadowToast.getTextOfLatestToast());
        // No progress fragment replaced the form, so no connection was started.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectProgressFragment);
        // Nothing was saved in the list read with 1.
        assertEquals(0, MOLTvManager.getInstance().molGetServerInfos(1).size());
    }
}
