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
 * assumes made, so here it runs only for an app that made one. In the start the app begins as on the box
 * (Start.beforeTheApp).
 */
@Implements(MyTvOnlineApp.class)
public class ShadowMyTvOnlineApp extends ShadowApplication {
    @RealObject
    private MyTvOnlineApp app;

    @Implementation
    public void onCreate() {
        if (Boolean.getBoolean("standin.start")) {
            Start.beforeTheApp(app);
        }
        reflector(App.class, app).onCreate();
    }

    @Implementation
    public void onTerminate() {
        if (app.getLivePlayer() != null) {
            reflector(App.class, app).onTerminate();
        }
    }

    @ForType(MyTvOnlineApp.class)
    interface App {
        @Direct
        void onCreate();

        @Direct
        void onTerminate();
    }
}
