package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import tv.solvinia.mytvonline.MyTvOnlineApp;

/**
 * The app's teardown in the tests and the start (robolectric.properties). Robolectric's teardown calls
 * onTerminate, which Android never calls on a device; the app's own onTerminate releases the live player it
 * assumes made, so here it runs only for an app that made one.
 */
@Implements(MyTvOnlineApp.class)
public class ShadowMyTvOnlineApp extends ShadowApplication {
    @RealObject
    private MyTvOnlineApp app;

    @Implementation
    public void onTerminate() {
        if (app.getLivePlayer() != null) {
            reflector(App.class, app).onTerminate();
        }
    }

    @ForType(MyTvOnlineApp.class)
    interface App {
        @Direct
        void onTerminate();
    }
}
