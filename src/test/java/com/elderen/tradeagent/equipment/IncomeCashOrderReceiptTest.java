/*
 * Seeds the stub with one posted customer order, which the first sync downloads. The test then
 * enables the Atol cash register, builds an income cash order for that order through
 * IncomeCashOrderDao.createFor and opens IncomeCashOrderActivity on it. The first print request
 * asks to post the document, and after the positive answer one fiscal operation with a total of
 * 171 is stored. The second request shows a dialog whose message holds the refusal text and leaves
 * the count at one. latestAlertDialog and pressPositive wrap the dialog checks, and
 * postedCustomerOrder builds the seeded order's JSON from the stub's first employee.
 */
package com.elderen.tradeagent.equipment;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.incomecashorders.incomecashorder.IncomeCashOrderActivity;
import com.google.gson.JsonArray;
import com.j256.ormlite.dao.Dao;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import static com.elderen.tradeagent.equipment.Screens.waitFor;
import static com.elderen.tradeagent.equipment.Screens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fiscal receipt on the Atol cash register (its stand-in) for an income cash order made on the
 * basis of a posted customer order; a second receipt for the same order is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomeCashOrderReceiptTest {

    /**
     * One fixed id shared by the seeded JSON order, its line's ownerId and the lookup after the
     * sync.
     */
    private static final String ORDER_ID = "c0000000-0000-4000-8000-0000000000aa";

    private StubServer stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = StubServer.start(URI.create(app.getString(R.string.tenant_url)).getPort());
        // Stored before startMain so that the first sync after login downloads the order to the
        // device.
        stub.put("customerOrders", postedCustomerOrder());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void receiptIsPrintedOnceForAnOrder() throws Exception {
        Activity main = Screens.startMain();
        EquipmentHelper equipmentHelper = EquipmentHelper.instance();
        // Enables the UniversalAtolCashRegister found among the available equipment, so the
        // receipt goes to it rather than to whatever model was chosen before.
        equipmentHelper.enableEquipment(equipmentHelper.getAvailableByClass(UniversalAtolCashRegister.class));

        Dao<OrmCustomerOrder, UUID> orders = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
        // queryForId returns null when the sync did not bring the seeded order, and createFor then
        // gets null.
        OrmCustomerOrder order = orders.queryForId(UUID.fromString(ORDER_ID));
        OrmIncomeCashOrder incomeCashOrder = ((IncomeCashOrderDao) ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).createFor(order);
        Bundle bundle = new Bundle();
        // The document reaches the screen in the bundle under the key object.
        BundleHelper.put(main, bundle, "object", incomeCashOrder);
        Activity screen = AppRunner.launch(new Intent(app, IncomeCashOrderActivity.class).putExtras(bundle));

        // Not posted yet: the screen asks to post it first.
        shadowOf(screen).clickMenuItem(R.id.print_on_cash_register);
        // Accepts the question to post first; msg_document_closed on screen then shows the run has
        // finished.
        pressPositive();
        waitForText(screen, app.getString(R.string.msg_document_closed));
        Dao<OrmFiscalOperation, UUID> fiscalOperations = ProjectHelper.instance().getDao(OrmFiscalOperation.class);
        // Filtering by base document type counts only receipts for income cash orders; 171 is the
        // seeded amount, 2 units × 85.5.
        List<OrmFiscalOperation> operations = fiscalOperations.queryForEq("document_base_type", "OrmIncomeCashOrder");
        assertEquals(1, operations.size());
        assertEquals(171.0, operations.get(0).getTotal().doubleValue(), 0.001);

        shadowOf(screen).clickMenuItem(R.id.print_on_cash_register);
        // The second request must be refused with a dialog whose message contains the refusal
        // phrase, and the count, now over every fiscal operation, must stay 1.
        waitFor("refusal", () -> {
            AlertDialog dialog = latestAlertDialog();
            return dialog != null && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("уже был пробит");
        });
        assertEquals(1, fiscalOperations.countOf());
    }

    /**
     * Returns the latest dialog only when it is a showing AlertDialog, otherwise null, so callers
     * can poll it without a failing cast.
     */
    private static AlertDialog latestAlertDialog() {
        return (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static void pressPositive() throws Exception {
        // Waits up to waitFor's 20 s limit for a showing AlertDialog before pressing its positive
        // button.
        waitFor("question", () -> latestAlertDialog() != null);
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A posted order of the demo employee: two units of the first product at 85.50. */
    private JsonObject postedCustomerOrder() {
        // Uses the first employee the stub serves; its organization, warehouse, price type and
        // currency ids are copied as JSON elements, keeping whatever form the stub gave them.
        JsonObject employee = stub.list("employees").get(0);
        // One UTC timestamp for every date field, so the created, updated, period and posted times
        // agree.
        String now = new DateTime(DateTimeZone.UTC).toString();
        JsonObject order = new JsonObject();
        order.addProperty("id", ORDER_ID);
        order.addProperty("createdAt", now);
        order.addProperty("updatedAt", now);
        order.addProperty("periodAt", now);
        order.addProperty("posted", true);
        order.addProperty("postedAt", now);
        order.addProperty("authorId", employee.get("id").getAsString());
        order.addProperty("responsibleId", employee.get("id").getAsString());
        order.add("organizationId", employee.get("organizationId"));
        order.add("warehouseId", employee.get("warehouseId"));
        order.add("priceTypeId", employee.get("priceTypeId"));
        order.add("currencyId", employee.get("currencyId"));
        order.addProperty("partnerId", "9b000000-0000-4000-8000-000000000001");
        order.addProperty("amountIncludeVat", true);
        // The header amount equals the line's: 2 × 85.5 = 171.0, with VAT included.
        order.addProperty("amount", 171.0);
        JsonObject item = new JsonObject();
        // The line id is random on each run; the line is tied to its order through ownerType and
        // ownerId.
        item.addProperty("id", UUID.randomUUID().toString());
        item.addProperty("ownerType", "OrmCustomerOrder");
        item.addProperty("ownerId", ORDER_ID);
        item.addProperty("lineNumber", 1);
        item.addProperty("productId", "f0000000-0000-4000-8000-000000000001");
        item.addProperty("unitId", "a0000000-0000-4000-8000-000000000001");
        item.addProperty("quantity", 2);
        item.addProperty("price", 85.5);
        item.addProperty("amount", 171.0);
        item.addProperty("amountWithVat", 171.0);
        JsonArray items = new JsonArray();
        items.add(item);
        order.add("productItems", items);
        return order;
    }
}
