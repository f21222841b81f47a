package com.elderen.tradeagent;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elderen.android.natiwator.sdk.core.network.commands.TenantLoginCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the demo account logged in and fully synced against the server stand-in, as the login screen does it. */
public final class SignedIn {

    private SignedIn() {}

    /** Starts the server stand-in from its seed, logs in with the Demo action's login and downloads everything. */
    public static StubServer start() throws Exception {
        AppRunner.closeStale();
        Application app = RuntimeEnvironment.getApplication();
        StubServer stub = null;
        // Other test runs on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 120000; stub == null; Thread.sleep(500)) {
            try {
                stub = StubServer.start(URI.create(app.getString(R.string.tenant_url)).getPort());
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        assertEquals(0, run(SyncService.instance().performCommand(new TenantLoginCommand("demo@info", "<DEMO_PASSWORD>"))));
        assertEquals(0, run(SyncService.instance().performGet()));
        return stub;
    }

    /** Runs the services a request started until its final result; returns the result code. */
    public static int run(int requestId) throws Exception {
        final int[] result = {-1};
        SyncServiceCallbackListener listener = (id, intent, resultCode, data) -> {
            if (id == requestId && resultCode != 2) result[0] = resultCode;
        };
        SyncService.instance().addListener(listener);
        try {
            Application app = RuntimeEnvironment.getApplication();
            long end = System.currentTimeMillis() + 60000;
            while (result[0] < 0 && System.currentTimeMillis() < end) {
                Intent started = shadowOf(app).getNextStartedService();
                if (started != null) {
                    Robolectric.buildService(SyncServiceExecutor.class, started).create().startCommand(0, requestId);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            SyncService.instance().removeListener(listener);
        }
        return result[0];
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static void idleUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses back as a user does, after OrmActivity's debounce of presses that follow each other too closely. */
    public static void back(androidx.activity.ComponentActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
