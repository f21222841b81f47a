package com.elderen.tradeagent.productitems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product selection (cart) of a document: a scanned barcode adds its product at the document's
 * price type, a second scan adds one more, and leaving the screen hands the lines back to the
 * document.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductItemSelectionActivityTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void scannedProductsGoBackToTheDocument() throws Exception {
        stub = SignedIn.start();
        ProjectHelper project = ProjectHelper.instance();
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "productItemList", new OrmCollection<ProductItem>());
        BundleHelper.put(null, extras, "organization", byId(project, OrmOrganization.class, "0a000000-0000-4000-8000-000000000001"));
        BundleHelper.put(null, extras, "priceType", byId(project, OrmPriceType.class, "9a000000-0000-4000-8000-000000000001"));
        BundleHelper.put(null, extras, "warehouse", byId(project, OrmWarehouse.class, "3a000000-0000-4000-8000-000000000001"));
        BundleHelper.put(null, extras, "currency", byId(project, OrmCurrency.class, "cc000000-0000-4000-8000-000000000643"));
        BundleHelper.put(null, extras, "isProductInStockEnabled", true);
        BundleHelper.put(null, extras, "isAllowEditWarehouse", true);
        BundleHelper.put(null, extras, "isAmountIncludeVat", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductItemSelectionActivity.class).putExtras(extras);
        ProductItemSelectionActivity activity = Robolectric.buildActivity(ProductItemSelectionActivity.class, intent).setup().get();
        SignedIn.idleUntil(() -> false, 1000);

        // The first scan adds the line with the default quantity (0), the second adds one
        ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned("4600001000014"));
        ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned("4600001000014"));
        SignedIn.idleUntil(() -> false, 500);

        SignedIn.back(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<ProductItem> lines = BundleHelper.get(activity, shadowOf(activity).getResultIntent().getExtras(), "object");
        assertEquals(1, lines.size());
        assertEquals("Молоко 3,2% 1 л", lines.get(0).getProduct().getName());
        assertEquals(1.0, lines.get(0).getQuantity().doubleValue(), 0.001);
        assertEquals(85.5, lines.get(0).getPrice().doubleValue(), 0.001);
    }

    private static <T> T byId(ProjectHelper project, Class<T> type, String id) throws Exception {
        return ((com.j256.ormlite.dao.Dao<T, UUID>) project.getDao((Class) type)).queryForId(UUID.fromString(id));
    }
}
