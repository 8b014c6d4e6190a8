package tv.solvinia.mytvonline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import tv.solvinia.formulerlib.ISystemAppService;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * First run with no server: onboarding offers to add a portal or a playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {
    /**
     * Walks the view tree depth first, adding the text of every TextView in tree order. A view
     * that is both a TextView and a ViewGroup gives its own text before its children's.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void withNoServerOffersToAddAPortalOrAPlaylist() {
        Application app = RuntimeEnvironment.getApplication();
        StandIns.register(app);
        app.bindService(new Intent(StandIns.TV_SERVICE_ACTION).setPackage(StandIns.TV_SERVICE_PACKAGE),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        MOLTvManager.getInstance().refreshTvServiceBinder(ISystemAppService.Stub.asInterface(service));
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected through the main looper, so the manager holds
        // the binder only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        OnBoardingActivity activity = Robolectric.setupActivity(OnBoardingActivity.class);
        // Lets the activity's queued work, such as filling in the MAC text, finish before the
        // texts are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Add portal"));
        assertTrue(shown.toString(), shown.contains("Add playlist"));
        assertNotNull(activity.findViewById(tv.solvinia.mytvonline.real.R.id.real_mac_text));
        assertTrue(shown.toString(), shown.contains("MAC 00:1E:B8:12:34:56") || shown.contains("MAC 00:1e:b8:12:34:56"));
    }
}
