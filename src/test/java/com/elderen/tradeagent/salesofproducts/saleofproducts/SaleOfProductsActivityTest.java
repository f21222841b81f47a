/*
 * Builds a new, unsaved sale with a responsible employee and a partner, opens it in
 * SaleOfProductsActivity on tab 1, and adds lines by posting two barcode-scan events to the
 * platform event bus. It then posts the sale through its menu and polls the database until the
 * document is stored. The stored copy must be posted and keep the partner and both lines. The
 * lines are checked on the activity's own document, read back with getValue("object"), and not on
 * the local sale.
 */
package com.elderen.tradeagent.salesofproducts.saleofproducts;

import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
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
 * A sale of products made on the device: lines come from scanned barcodes, and the sale is written
 * and posted.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleOfProductsActivityTest {

    private StubServer stub;

    @After
    public void tearDown() {
        // Null when the test failed before SignedIn.start() returned.
        if (stub != null) stub.stop();
    }

    @Test
    public void scannedSaleIsWrittenAndPosted() throws Exception {
        stub = SignedIn.start();
        ProjectHelper project = ProjectHelper.instance();
        SaleOfProductsDao dao = project.getDao(OrmSaleOfProducts.class);
        // newElement gives a document not yet in the database, which is why stored() returns null
        // until posting writes it.
        OrmSaleOfProducts sale = dao.newElement();
        sale.setResponsible(((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee());
        sale.setPartner(((PartnerDao) project.getDao(OrmPartner.class)).queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000003")));

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", sale);
        // Opens the activity at tab index 1.
        BundleHelper.put(null, extras, "tabIndex", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaleOfProductsActivity.class).putExtras(extras);
        SaleOfProductsActivity activity = Robolectric.buildActivity(SaleOfProductsActivity.class, intent).setup().get();
        // A condition that is never true makes this a fixed one-second wait for the activity to
        // settle.
        SignedIn.idleUntil(() -> false, 1000);
        // Later checks use the activity's document, because the scans add their lines to it.
        OrmSaleOfProducts edited = activity.getValue("object");

        // Lines start at one piece, so no quantity dialog opens on a scan
        OrmPreferences.DefaultProductItemQuantity.set(1);
        for (String barcode : new String[] { "4600001000014", "4600001000045" }) {
            ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned(barcode));
            // A short idle after each scan lets each event be handled before the next is posted.
            SignedIn.idleUntil(() -> false, 300);
        }
        assertEquals(2, edited.getProductItemList().size());

        shadowOf(activity).clickMenuItem(R.id.action_make_posted);
        // Posting writes the document, so this polls the DAO until a row with the document's id
        // exists.
        SignedIn.idleUntil(() -> stored(dao, edited) != null, 5000);

        OrmSaleOfProducts stored = stored(dao, edited);
        assertTrue(stored.isPosted());
        // The partner is the one set from the id before the activity opened, and it is read back
        // from storage.
        assertEquals("Магазин «Берёзка»", stored.getPartner().getName());
        assertEquals(2, stored.getProductItemList().size());
    }

    /**
     * Wraps the checked SQLException so the lookup can run inside the idleUntil lambda; ORMLite's
     * queryForId gives null when no row has that id.
     */
    private static OrmSaleOfProducts stored(com.j256.ormlite.dao.Dao<OrmSaleOfProducts, UUID> dao, OrmSaleOfProducts document) {
        try {
            return dao.queryForId(document.getId());
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
