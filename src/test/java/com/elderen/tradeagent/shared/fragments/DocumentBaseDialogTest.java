/*
 * Builds and posts a customer order with two scanned lines, then uses the menu's "based on" dialog
 * twice on the order, once for an income cash order and once for a sale. Each new document must
 * carry the order's partner and link back to it, as owner or as deal. The sale is then posted and
 * gives its own cash order for its amount. pickBasedOn runs each dialog round: it opens the menu,
 * waits for a new dialog, checks how many types are offered, taps one and builds the editor from
 * the recorded intent. Each call returns the editor built by hand, because Robolectric only
 * records started activities.
 */
package com.elderen.tradeagent.shared.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.customerorder.customerorder.CustomerOrderActivity;
import com.elderen.tradeagent.incomecashorders.incomecashorder.IncomeCashOrderActivity;
import com.elderen.tradeagent.salesofproducts.saleofproducts.SaleOfProductsActivity;
import com.elderen.tradeagent.shared.OrmPreferences;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Documents made "based on" another through the document's menu: a posted customer order gives an
 * income cash order and a sale with its partner and lines; the sale, once posted, gives an income
 * cash order for its amount.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentBaseDialogTest {

    private StubServer stub;

    @After
    public void tearDown() {
        // Null when the test failed before SignedIn.start() returned.
        if (stub != null) stub.stop();
    }

    @Test
    public void postedDocumentsGiveSaleAndCashOrders() throws Exception {
        stub = SignedIn.start();
        ProjectHelper project = ProjectHelper.instance();
        CustomerOrderDao dao = project.getDao(OrmCustomerOrder.class);
        OrmCustomerOrder newOrder = dao.newElement();
        newOrder.setResponsible(((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee());
        // The partner every based document is expected to take over from the order.
        newOrder.setPartner(((PartnerDao) project.getDao(OrmPartner.class)).queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000002")));
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", newOrder);
        BundleHelper.put(null, extras, "tabIndex", 1);
        CustomerOrderActivity orderActivity = Robolectric.buildActivity(CustomerOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomerOrderActivity.class).putExtras(extras)).setup().get();
        // A condition that is never true makes this a fixed one-second wait for the editor to
        // settle.
        SignedIn.idleUntil(() -> false, 1000);
        // Lines start at one piece, so no quantity dialog opens on a scan
        OrmPreferences.DefaultProductItemQuantity.set(1);
        // Both scans are posted one after the other, and one 500 ms idle after the loop lets them
        // finish before posting.
        for (String barcode : new String[] { "4600001000014", "4600001000021" }) {
            ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned(barcode));
        }
        SignedIn.idleUntil(() -> false, 500);
        shadowOf(orderActivity).clickMenuItem(R.id.action_make_posted);
        // Polls the activity's document until it is marked posted.
        SignedIn.idleUntil(() -> ((OrmCustomerOrder) orderActivity.getValue("object")).isPosted(), 5000);
        OrmCustomerOrder order = orderActivity.getValue("object");
        assertTrue(order.isPosted());

        // Order -> income cash order (first of the two types offered)
        OrmIncomeCashOrder cashOrder = pickBasedOn(orderActivity, 0, 2, IncomeCashOrderActivity.class).getValue("object");
        assertEquals(order.getPartner().getId(), cashOrder.getPartner().getId());
        assertEquals(order.getId(), cashOrder.getOwnerId());
        // The amount must be above zero, so the equality check below cannot pass with both amounts
        // at zero.
        assertTrue(cashOrder.getAmount().doubleValue() > 0);
        assertEquals(order.getAmount().doubleValue(), cashOrder.getAmount().doubleValue(), 0.001);

        // Order -> sale, with the order's partner and lines, the order as its deal
        SaleOfProductsActivity saleActivity = pickBasedOn(orderActivity, 1, 2, SaleOfProductsActivity.class);
        OrmSaleOfProducts based = saleActivity.getValue("object");
        assertEquals(order.getPartner().getId(), based.getPartner().getId());
        // The sale links to the order as its deal, while the cash order links to it as its owner.
        assertEquals(order.getId(), based.getDealId());
        // Both scanned lines are copied from the order.
        assertEquals(2, based.getProductItemList().size());

        // Sale, posted -> income cash order for the sale's amount
        shadowOf(saleActivity).clickMenuItem(R.id.action_make_posted);
        SignedIn.idleUntil(() -> ((OrmSaleOfProducts) saleActivity.getValue("object")).isPosted(), 5000);
        OrmSaleOfProducts sale = saleActivity.getValue("object");
        assertTrue(sale.isPosted());
        // A posted sale offers one "based on" type, so position 0 of 1.
        OrmIncomeCashOrder saleCashOrder = pickBasedOn(saleActivity, 0, 1, IncomeCashOrderActivity.class).getValue("object");
        assertEquals(sale.getId(), saleCashOrder.getOwnerId());
        assertTrue(saleCashOrder.getAmount().doubleValue() > 0);
        assertEquals(sale.getAmount().doubleValue(), saleCashOrder.getAmount().doubleValue(), 0.001);
    }

    /** Opens the "based on" dialog from the document's menu, picks the type at position, and starts the editor it opens. */
    private static <T extends Activity> T pickBasedOn(OrmActivity activity, int position, int count, Class<T> editor) throws Exception {
        // The previous dialog is kept so the wait below needs a different dialog and does not
        // accept one left from an earlier round.
        OrmDialogFragment before = activity.getDialogFragment();
        shadowOf(activity).clickMenuItem(R.id.document_base);
        SignedIn.idleUntil(() -> activity.getDialogFragment() != before && activity.getDialogFragment().getView() != null, 5000);
        ListView types = activity.getDialogFragment().getView().findViewById(R.id.list);
        // The list may have no adapter when the dialog view first exists.
        SignedIn.idleUntil(() -> types.getAdapter() != null, 5000);
        assertEquals(count, types.getAdapter().getCount());
        // A row view is built from the adapter for the click, because the ListView may not have
        // laid out its children yet.
        types.performItemClick(types.getAdapter().getView(position, null, types), position, 0);
        SignedIn.idleUntil(() -> false, 300);
        // getNextStartedActivity removes the intent it returns, so each round reads the editor
        // started by its own tap.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(editor.getName(), started.getComponent().getClassName());
        // The editor is built from the intent by hand, and the returned instance is the one whose
        // document the test checks.
        T opened = Robolectric.buildActivity(editor, started).setup().get();
        SignedIn.idleUntil(() -> false, 500);
        return opened;
    }
}
