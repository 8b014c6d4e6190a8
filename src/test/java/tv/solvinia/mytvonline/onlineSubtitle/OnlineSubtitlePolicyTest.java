/*
 * Drives OnlineSubtitlePolicy's sign-up and sign-in dialogs inside a Robolectric FragmentActivity.
 * An inline OnlineSubtitleBaseView shows the dialogs and records the signed-in id. Each test fills
 * the current dialog's fields and clicks its positive button. It then advances the main looper and
 * real time together until the expected toast appears. Results are read from the toast text, the
 * authenticated field and the strings saved in PrefManager.
 */
package tv.solvinia.mytvonline.onlineSubtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandIns;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.OnlineSubtitleDialogFragment;
import tv.solvinia.mytvonline.real.R;

/** The online-subtitle account: sign-up and sign-in against the local subtitle service. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSubtitlePolicyTest {
    private FragmentActivity activity;
    /**
     * The dialog currently open; fill and the clicks in the tests act on this one.
     */
    private DialogFragment shown;
    /**
     * Stays null until onAuthenticationFinished runs, so a refused sign-up leaves it null.
     */
    private String authenticated;
    private OnlineSubtitlePolicy policy;

    /** The part of the subtitle settings screen the policy talks to. */
    private final OnlineSubtitleBaseView view = new OnlineSubtitleBaseView() {
        @Override
        public Context getViewContext() {
            return activity;
        }

        @Override
        public void onAuthenticationFinished(String id, String token) {
            authenticated = id;
        }

        @Override
        public void onSubtitleDownloaded(String subtitlePath) {
        }

        @Override
        public void showDialog(DialogFragment dialogFragment, String tag) {
            // Dismisses the previous dialog first, so only one is open and shown names it.
            hideDialog();
            // An OnlineSubtitleDialogFragment goes through show; any other fragment is cast to
            // CommonDialog and shown with the activity.
            if (dialogFragment instanceof OnlineSubtitleDialogFragment) {
                dialogFragment.show(activity.getSupportFragmentManager(), tag);
            } else {
                ((CommonDialog) dialogFragment).showDialog(activity.getSupportFragmentManager(), tag, activity);
            }
            shown = dialogFragment;
        }

        @Override
        public void hideDialog() {
            if (shown != null) {
                shown.dismiss();
                shown = null;
            }
        }

        @Override
        public void onLoading(boolean isLoading) {
        }

        @Override
        public void showTextTrack() {
        }
    };

    @Before
    public void setUp() {
        StandIns.register(RuntimeEnvironment.getApplication());
        PrefManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        policy = new OnlineSubtitlePolicy(view);
        policy.initialize();
    }

    private static void idleFor(int ms) {
        // Each step advances the main looper by 25 ms and also sleeps 25 ms of real time, so
        // background work and posted callbacks both move on. For example, idleFor(50) takes two
        // steps, and any value under 25 takes none.
        for (int i = 0; i < ms / 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void fill(int id, String text) {
        ((EditText) shown.getDialog().findViewById(id)).setText(text);
    }

    private static void awaitToast(String text) {
        // Tries up to 200 rounds of 25 ms, about five seconds. The final assertEquals then reports
        // the last toast seen if the wanted one never came.
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            idleFor(25);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpRegistersWhatTheUserTypedAndSignsIn() {
        policy.showSignUpDialog();
        idleFor(50);
        fill(R.id.username_edit, "newviewer");
        fill(R.id.email_adress_edit, "new@example.com");
        fill(R.id.password_edit, "pass9999");
        shown.getDialog().findViewById(R.id.positive).performClick();
        awaitToast("Signed up");

        // the sign-in dialog follows, filled with the new account
        idleFor(50);
        // The new dialog is read through its window's decor view; its positive click signs in with
        // the prefilled account.
        View signIn = shown.getDialog().getWindow().getDecorView();
        assertEquals("newviewer", ((EditText) signIn.findViewById(R.id.username_edit)).getText().toString());
        signIn.findViewById(R.id.positive).performClick();
        awaitToast("Signed in as newviewer");
        assertEquals("newviewer", authenticated);
        // A successful sign-in stores the name and the password under these two preference keys.
        assertEquals("newviewer", PrefManager.getInstance().getString("pref_online_subtitle_user_name", ""));
        assertEquals("pass9999", PrefManager.getInstance().getString("pref_online_subtitle_password", ""));
    }

    @Test
    public void wrongPasswordAndTakenNamesAreRefused() {
        policy.showSignInDialog("viewer", "wrongpass");
        idleFor(50);
        shown.getDialog().findViewById(R.id.positive).performClick();
        awaitToast("Sign-in failed (401)");
        // The refused sign-in leaves the stored user name at its empty default.
        assertEquals("", PrefManager.getInstance().getString("pref_online_subtitle_user_name", ""));

        policy.showSignUpDialog();
        idleFor(50);
        fill(R.id.username_edit, "viewer");
        fill(R.id.email_adress_edit, "other@example.com");
        fill(R.id.password_edit, "pass9999");
        shown.getDialog().findViewById(R.id.positive).performClick();
        // A name already in use is refused, with 409 in the failure toast, and no authentication
        // is reported.
        awaitToast("Sign-in failed (409)");
        assertNull(authenticated);
    }
}
