package com.elderen.tradeagent.equipment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.network.commands.TenantLoginCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.tradeagent.AppRunner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the demo tenant's main screen, and clicks and waits on the screens. */
final class Screens {

    private Screens() {}

    /** Logs in to the demo tenant, syncs, and follows the launcher to the main screen. */
    static Activity startMain() throws Exception {
        login();
        return launchMain();
    }

    /** Logs in to the demo tenant and runs the first sync, as the login screen does. */
    static void login() throws Exception {
        assertEquals(0, runSync(SyncService.instance().performCommand(new TenantLoginCommand("demo@info", "<DEMO_PASSWORD>"))));
        assertEquals(0, runSync(SyncService.instance().performGet()));
    }

    /** Follows the launcher of a synced account to the main screen. */
    static Activity launchMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return AppRunner.follow(AppRunner.launch(launch), 3000);
    }

    /** Clicks the view that shows text (or its clickable parent). */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void waitForText(Activity activity, String text) throws Exception {
        waitFor(text, () -> find(activity.getWindow().getDecorView(), text) != null);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a sync request as the device would and returns its result code. */
    private static int runSync(int requestId) throws Exception {
        final int[] result = {-1};
        SyncServiceCallbackListener listener = (id, intent, resultCode, data) -> {
            if (id == requestId && resultCode != 2) result[0] = resultCode;
        };
        SyncService.instance().addListener(listener);
        try {
            Application app = RuntimeEnvironment.getApplication();
            waitFor("sync", () -> {
                Intent started = shadowOf(app).getNextStartedService();
                if (started != null) {
                    Robolectric.buildService(SyncServiceExecutor.class, started).create().startCommand(0, requestId);
                }
                return result[0] >= 0;
            });
        } finally {
            SyncService.instance().removeListener(listener);
        }
        return result[0];
    }
}
