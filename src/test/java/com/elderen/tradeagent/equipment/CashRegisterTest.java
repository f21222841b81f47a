package com.elderen.tradeagent.equipment;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.core.network.commands.TenantLoginCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.helpers.CashRegisterHelper;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cash register jobs on the main screen of the demo tenant (test mode: the emulator is the
 * cash register), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CashRegisterTest {

    private StubServer stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = StubServer.start(URI.create(app.getString(R.string.tenant_url)).getPort(), null);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void drawerOpensShiftPrintsXReportAndClosesShift() throws Exception {
        Activity main = startMain();

        click(main, app.getString(R.string.menu_item_cash_register));
        click(main, app.getString(R.string.menu_item_open_cash_register_shift));
        waitForText(main, app.getString(R.string.msg_session_successfully_opened));
        assertNotNull(CashRegisterHelper.instance().getCurrentCashRegisterShift());

        click(main, app.getString(R.string.menu_item_x_report));
        waitForText(main, app.getString(R.string.msg_printing_success));

        click(main, app.getString(R.string.menu_item_close_cash_register_shift));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(main, app.getString(R.string.msg_session_successfully_closed));
        assertNull(CashRegisterHelper.instance().getCurrentCashRegisterShift());
        // The closed shift and its sales report are uploaded.
        waitFor(() -> !stub.list("salesReports").isEmpty() && closedShiftUploaded());
    }

    private boolean closedShiftUploaded() {
        for (JsonObject shift : stub.list("cashRegisterShifts")) {
            if (shift.has("closedAt") && !shift.get("closedAt").isJsonNull()) return true;
        }
        return false;
    }

    /** Logs in to the demo tenant, syncs, and follows the launcher to the main screen. */
    private Activity startMain() throws Exception {
        assertEquals(0, run(SyncService.instance().performCommand(new TenantLoginCommand("demo@info", "<DEMO_PASSWORD>"))));
        assertEquals(0, run(SyncService.instance().performGet()));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return AppRunner.follow(AppRunner.launch(launch), 3000);
    }

    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static void waitForText(Activity activity, String text) throws Exception {
        waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a sync request as the device would and returns its result code. */
    private int run(int requestId) throws Exception {
        final int[] result = {-1};
        SyncServiceCallbackListener listener = (id, intent, resultCode, data) -> {
            if (id == requestId && resultCode != 2) result[0] = resultCode;
        };
        SyncService.instance().addListener(listener);
        try {
            waitFor(() -> {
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
