package standin;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The host's part of the start: runs the app's activities and services in Robolectric the way the
 * system would (what the app starts is started, what finishes goes, results go back), types keys into
 * the screen in front and reads it.
 */
public final class Host {
    private final Application app;
    private final ArrayDeque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<Intent, Integer> requests = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int toasts;
    private long toastShown;

    public Host(Application app) {
        this.app = app;
        BoxContext.STARTED.clear();
        // a TV box: no touch screen, no onServiceDisconnected for the app's own unbinding, an intent no
        // activity answers throws ActivityNotFoundException, and the app's process runs with activities
        // (its task is listed as they start and finish: task())
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).checkActivities(true);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.flags = 4; // FLAG_HAS_ACTIVITIES
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Creates one of the app's own services and lets the given intents bind it. Robolectric looks a bound
     * service up when bindService is called, so the services the app binds are made ready beforehand.
     */
    public void bindable(Class<? extends Service> cls, Intent... intents) {
        ServiceController<? extends Service> c = service(cls, intents[0]);
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), c.get().onBind(intent));
        }
    }

    /** Starts an activity as the launcher does, then lets the app settle. */
    public void launch(Intent intent) {
        start(intent, -1);
        settle(500);
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /**
     * Runs the main looper for at least ms, starting what the app asks for until nothing more moves. The
     * app's clock keeps step with the wall clock of its background threads, as on the box.
     */
    public void settle(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        boolean moved;
        do {
            long step = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            moved = follow();
            try {
                // background threads (network, the TV service stand-in, the servers) run meanwhile
                Thread.sleep(Math.max(10, 50 - (System.nanoTime() - step) / 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (moved || SystemClock.uptimeMillis() < end);
    }

    /** Sends a key (a KeyEvent.KEYCODE_ name without its prefix) to the dialog or activity in front. */
    public void key(String name) {
        press(name, false);
    }

    /**
     * Holds a key as the system sends a held key: down, repeats from the key repeat timeout (the first
     * one a long press) until the long-press timeout has passed, up.
     */
    public void longKey(String name) {
        press(name, true);
    }

    /** True once the app's process has ended (force-stopped, as the app's Exit does). */
    public boolean ended() {
        return shadowOf(app.getSystemService(ActivityManager.class)).isPackageForceStopped(app.getPackageName());
    }

    private void press(String name, boolean held) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("no such key: " + name);
        }
        View root = front();
        if (!root.hasWindowFocus()) {
            // the window in front has the input focus, as the window manager would give it
            ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
        }
        long down = SystemClock.uptimeMillis();
        int repeat = 0;
        do {
            // through the window's input stages, as the system delivers keys: they leave touch mode
            // and move the focus when no view takes them
            root.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_DOWN, code, repeat, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    repeat == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
            long next = !held ? 0
                    : repeat == 0 ? ViewConfiguration.getKeyRepeatTimeout() : ViewConfiguration.getKeyRepeatDelay();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next));
        } while (held && (++repeat < 2
                || SystemClock.uptimeMillis() - down <= ViewConfiguration.getLongPressTimeout()));
        root.getViewRootImpl().dispatchInputEvent(
                new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
        settle(300);
    }

    /** Types words into the focused field. */
    public void text(String words) {
        View focus = current() == null ? null : front().findFocus();
        if (focus instanceof TextView) {
            ((TextView) focus).append(words);
        }
        settle(100);
    }

    /** The activity in front, the focused view and the visible texts in layout order. */
    public String dump() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("activity: ").append(activity == null ? "none" : activity.getClass().getName()).append('\n');
        Dialog dialog = dialog();
        View focus = activity == null ? null : front().findFocus();
        out.append("focus: ").append(describe(focus)).append('\n');
        if (activity != null) {
            texts(activity.getWindow().getDecorView(), out);
        }
        if (dialog != null) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && !shadowOf(toast).isCancelled() && SystemClock.uptimeMillis() - toastShown
                < (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /** A picture of the screen in front (the dialog over the activity when one shows). */
    public void shot(File file) throws IOException {
        View root = front();
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private boolean follow() {
        if (ended()) {
            return false;
        }
        boolean moved = false;
        if (shadowOf(app).getShownToasts().size() > toasts) {
            toasts = shadowOf(app).getShownToasts().size();
            toastShown = SystemClock.uptimeMillis();
        }
        Intent started;
        while ((started = BoxContext.STARTED.poll()) != null) {
            Class<? extends Service> cls = serviceClass(started);
            if (cls != null) {
                service(cls, started).withIntent(started).startCommand(0, 1);
            }
            moved = true;
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(app).getNextStartedActivityForResult()) != null) {
            start(forResult.intent, forResult.requestCode);
            moved = true;
        }
        shadowOf(app).clearNextStartedActivities();
        while (!activities.isEmpty() && current().isFinishing()) {
            finishFront();
            moved = true;
        }
        return moved;
    }

    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> cls = activityClass(intent);
        if (cls == null) {
            System.out.println("host: nothing in this box answers " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!activities.isEmpty()) {
                activities.pop().pause().stop().destroy();
            }
        } else if (!activities.isEmpty()) {
            activities.peek().pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        if (requestCode >= 0) {
            requests.put(intent, requestCode);
        }
        ActivityController<? extends Activity> below = activities.peek();
        activities.push(c);
        task();
        c.setup();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private void finishFront() {
        ActivityController<? extends Activity> done = activities.pop();
        Activity child = done.get();
        task();
        done.pause().stop().destroy();
        ActivityController<? extends Activity> back = activities.peek();
        if (back == null) {
            return;
        }
        Integer requestCode = requests.remove(child.getIntent());
        if (requestCode != null) {
            shadowOf(back.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                    shadowOf(child).getResultIntent());
        }
        back.restart().start().resume();
    }

    /** The app's task as the activity manager lists it: its activities, the one in front on top. */
    private void task() {
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        if (activities.isEmpty()) {
            shadowOf(manager).setAppTasks(Collections.emptyList());
            shadowOf(manager).setTasks(Collections.emptyList());
            return;
        }
        ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
        ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
        for (TaskInfo info : new TaskInfo[] {recent, running}) {
            info.topActivity = new ComponentName(app, current().getClass());
            info.baseActivity = new ComponentName(app, activities.peekLast().get().getClass());
            info.numActivities = activities.size();
            info.isRunning = true;
        }
        ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
        shadowOf(appTask).setTaskInfo(recent);
        shadowOf(manager).setAppTasks(Collections.singletonList(appTask));
        shadowOf(manager).setTasks(Collections.singletonList(running));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Class<? extends Service> cls, Intent intent) {
        return services.computeIfAbsent(cls.getName(), n -> (ServiceController<? extends Service>) Robolectric.buildService(cls, intent).create());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return null;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        if (!component.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!component.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private View front() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /** The front-most dialog that still shows: the latest shown, or an earlier one once it is gone. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static String describe(View view) {
        if (view == null) {
            return "none";
        }
        String id = view.getId() == View.NO_ID ? "" : "#" + view.getResources().getResourceEntryName(view.getId());
        String name = view.getClass().getSimpleName().isEmpty() ? view.getClass().getSuperclass().getSimpleName()
                : view.getClass().getSimpleName();
        StringBuilder inside = new StringBuilder();
        texts(view, inside);
        String text = inside.length() == 0 ? "" : " \"" + inside.toString().trim().replaceAll("\\s*\n\\s*", " | ") + "\"";
        return name + id + text;
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append(view.isFocused() ? "  <" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * The platform's side of the app's contexts that Robolectric leaves out (robolectric.properties): which
     * services the app started (Robolectric lists its binds with them), and getExternalFilesDirs making
     * the app's folder on every external storage volume, not only on the primary.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BoxContext extends ShadowContextImpl {
        static final Queue<Intent> STARTED = new ConcurrentLinkedQueue<>();

        @RealObject
        private Context context;

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            STARTED.add(service);
            return super.startService(service);
        }

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            return reflector(Platform.class, context).getExternalFilesDirs(type);
        }

        @ForType(className = ShadowContextImpl.CLASS_NAME)
        interface Platform {
            @Direct
            File[] getExternalFilesDirs(String type);
        }
    }

    /** The box's framework configuration: a TV starts out of touch mode (views not yet in a window too). */
    @Implements(Resources.class)
    public static class BoxConfig extends ShadowResources {
        @RealObject
        private Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            return id != com.android.internal.R.bool.config_defaultInTouchMode
                    && reflector(Framework.class, resources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Framework {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
