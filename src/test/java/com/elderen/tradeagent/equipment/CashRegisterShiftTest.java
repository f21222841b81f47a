/*
 * Runs the drawer's cash register actions in sequence on one main activity, against a StubServer
 * listening on the tenant URL's port: open the shift, print an X report, confirm and close the
 * shift, have the X report refused once no shift is open, then sync. Each step is checked through
 * text shown on screen, through CashRegisterHelper's current shift or through the latest dialog.
 * The order matters, since each step relies on the shift state the previous one left. The final
 * wait polls the stub until a sales report and a shift with a non-null closedAt have arrived.
 */
package com.elderen.tradeagent.equipment;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.helpers.CashRegisterHelper;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

import static com.elderen.tradeagent.equipment.Screens.click;
import static com.elderen.tradeagent.equipment.Screens.waitFor;
import static com.elderen.tradeagent.equipment.Screens.waitForText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The drawer's cash register group on the demo tenant's main screen (test mode: the emulator is
 * the cash register): open the shift, X report, close the shift (then no X report), and the
 * closing reaches the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CashRegisterShiftTest {

    private StubServer stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stub takes the port of the app's tenant_url, so the app's requests reach it without
        // any change to the URL.
        stub = StubServer.start(URI.create(app.getString(R.string.tenant_url)).getPort());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void drawerOpensShiftPrintsXReportAndClosesShift() throws Exception {
        Activity main = Screens.startMain();

        click(main, app.getString(R.string.menu_item_cash_register));
        click(main, app.getString(R.string.menu_item_open_cash_register_shift));
        waitForText(main, app.getString(R.string.msg_session_successfully_opened));
        // Opening the shift sets a current shift, which closing it later clears.
        assertNotNull(CashRegisterHelper.instance().getCurrentCashRegisterShift());

        click(main, app.getString(R.string.menu_item_x_report));
        waitForText(main, app.getString(R.string.msg_printing_success));

        click(main, app.getString(R.string.menu_item_close_cash_register_shift));
        // Closing asks for confirmation; the positive button is pressed only once that AlertDialog
        // is showing.
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(main, app.getString(R.string.msg_session_successfully_closed));
        assertNull(CashRegisterHelper.instance().getCurrentCashRegisterShift());

        // Without an open shift the X report is refused.
        click(main, app.getString(R.string.menu_item_x_report));
        // The refusal is recognized by the dialog's message text, not by any showing AlertDialog,
        // so an earlier dialog cannot satisfy this wait.
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.msg_cash_register_shift_not_open).contentEquals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
        // Dismissed before the drawer is clicked again.
        ShadowDialog.getLatestDialog().dismiss();

        // The drawer's sync uploads the closing of the shift with its sales report.
        click(main, app.getString(R.string.action_sync));
        // Follows whatever the sync click started, for up to 1 s, before the stub is polled.
        AppRunner.follow(main, 1000);
        waitFor("upload", () -> !stub.list("salesReports").isEmpty() && closedShiftUploaded());
    }

    /**
     * True once any uploaded shift has a closedAt that is present and not JSON null; an empty list
     * gives false, so waitFor keeps polling.
     */
    private boolean closedShiftUploaded() {
        for (JsonObject shift : stub.list("cashRegisterShifts")) {
            if (shift.has("closedAt") && !shift.get("closedAt").isJsonNull()) return true;
        }
        return false;
    }
}
