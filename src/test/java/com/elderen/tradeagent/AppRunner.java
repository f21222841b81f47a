package com.elderen.tradeagent;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: drives the app as a device would (activities started by the app, the server stand-in). */
public final class AppRunner {

    private AppRunner() {}

    /** Starts the server stand-in at the address of R.string.tenant_url (this machine). */
    public static void startServer() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.tenant_url);
        com.elderen.stubserver.StubServer.startForTests(java.net.URI.create(url).getPort());
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper for up to millis, starting each activity the app starts; returns the last one. */
    public static Activity follow(Activity current, long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
}
