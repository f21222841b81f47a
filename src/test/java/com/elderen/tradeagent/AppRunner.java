package com.elderen.tradeagent;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: drives the app as a device would (activities started by the app, the server stand-in). */
public final class AppRunner {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    /** The activities not yet destroyed, oldest first; the last one is in front (resumed), the others stopped. */
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private static Application runningApp;

    private AppRunner() {}

    /**
     * Closes what an earlier test's app left running in this JVM (its activities still listen to the
     * app's singletons, such as SyncService, and would act on this test's results), as a device
     * does when the app's process ends.
     */
    public static void closeStale() {
        Application app = RuntimeEnvironment.getApplication();
        if (runningApp == app) return;
        for (int i = running.size() - 1; i >= 0; i--) close(running.get(i), i == running.size() - 1);
        running.clear();
        services.clear();
        runningApp = app;
    }

    private static void close(ActivityController<? extends Activity> controller, boolean resumed) {
        try {
            if (resumed) controller.pause().stop();
            controller.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
            if (controller.get() instanceof com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener)
                com.elderen.android.sdk.core.network.services.SyncService.instance().removeListener((com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener) controller.get());
        }
    }

    /** Starts the server stand-in at the address of R.string.tenant_url (this machine). */
    public static void startServer() throws Exception {
        closeStale();
        String url = RuntimeEnvironment.getApplication().getString(R.string.tenant_url);
        com.elderen.stubserver.StubServer.startForTests(java.net.URI.create(url).getPort());
    }

    /** Starts an activity as the device does: the one in front pauses, then stops (and closes when finishing or the intent clears the task). */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        closeStale();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> front = running.isEmpty() ? null : running.get(running.size() - 1);
        if (front != null) {
            try {
                front.pause();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> below = running.get(i);
            if (below == front) {
                try {
                    below.stop();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (clearTask || below.get().isFinishing()) {
                try {
                    below.destroy();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                running.remove(i);
            }
        }
        running.add(controller);
        return controller.get();
    }

    /** Closes the activity in front once it has finished (back): it pauses and is destroyed, and the one below comes back to the front. */
    public static Activity closeFront() {
        running.remove(running.size() - 1).pause().stop().destroy();
        return running.get(running.size() - 1).restart().resume().get();
    }

    /** Runs a service the app started, as the device would: one instance a class, created once. */
    @SuppressWarnings("unchecked")
    public static void startService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** Runs the main looper for up to millis, starting each activity the app starts; returns the last one. */
    public static Activity follow(Activity current, long millis) throws Exception {
        return follow(current, millis, activity -> false);
    }

    /** As follow(current, millis), ending early once until holds for the current activity. */
    public static Activity follow(Activity current, long millis, java.util.function.Predicate<Activity> until) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !until.test(current)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                startService(service);
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = launch(next);
                continue;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return current;
    }

    /** Taps the view under root that shows text (its text, description or button label), or its nearest clickable parent. */
    public static void click(android.view.View root, String text) {
        android.view.View view = find(root, text);
        if (view == null) throw new AssertionError("Не найдено на экране: " + text);
        while (!view.isClickable() && view.getParent() instanceof android.view.View) view = (android.view.View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static android.view.View find(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) return null;
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof com.github.clans.fab.FloatingActionButton && text.equals(((com.github.clans.fab.FloatingActionButton) view).getLabelText()))
            return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the given type under view, view itself included, whether shown or not. */
    public static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the screen's navigation drawer, as a swipe from its edge does. */
    public static void openDrawer(Activity activity) {
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(androidx.core.view.GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }
}
