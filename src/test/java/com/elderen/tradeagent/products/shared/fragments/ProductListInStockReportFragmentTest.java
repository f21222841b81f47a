package com.elderen.tradeagent.products.shared.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.SignedIn;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The "products in stock" report sums each product's stock movements up to the chosen date; the
 * period filter moves that date.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductListInStockReportFragmentTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void sumsStockMovementsUpToThePeriod() throws Exception {
        stub = SignedIn.start();
        ProductListInStockReportFragment.FilterPeriod.set(OrmPeriod.Period);
        ProductListInStockReportFragment.FilterPeriodTo.set(new DateTime(2025, 12, 1, 12, 0, DateTimeZone.UTC));

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", ProductListInStockReportFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ProductListInStockReportFragment report = (ProductListInStockReportFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];

        com.j256.ormlite.dao.Dao<com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock, java.util.UUID> d = com.elderen.android.sdk.shared.context.ProjectHelper.instance().getDao(com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock.class);
        for (String[] r : d.queryRaw("select period, product, in_stock, warehouse from product_in_stock").getResults()) System.out.println("RAW " + java.util.Arrays.toString(r));
        System.out.println("SQL " + d.queryBuilder().where().le("period", new DateTime(2025, 12, 1, 12, 0, DateTimeZone.UTC)).prepare().getStatement());
        System.out.println("CNT " + d.queryBuilder().where().le("period", new DateTime(2025, 12, 1, 12, 0, DateTimeZone.UTC)).countOf());
        // Milk: +120 on 1 December, -20 on 2 December
        SignedIn.idleUntil(() -> milkInStock(report) == 120.0, 20000);
        assertEquals(120.0, milkInStock(report), 0.001);

        ProductListInStockReportFragment.FilterPeriod.set(OrmPeriod.Today);
        SignedIn.idleUntil(() -> milkInStock(report) == 100.0, 20000);
        assertEquals(100.0, milkInStock(report), 0.001);
    }

    private static double milkInStock(ProductListInStockReportFragment report) {
        if (report.getAdapter() == null) return -1;
        List<OrmRawResult> rows = report.getAdapter().getItemList();
        for (OrmRawResult row : rows) {
            if ("Молоко 3,2% 1 л".equals(row.get("name"))) return ((Number) row.get("in_stock")).doubleValue();
        }
        return -1;
    }
}
