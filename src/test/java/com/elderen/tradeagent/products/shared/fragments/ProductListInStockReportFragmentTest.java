/*
 * Checks the in-stock report fragment under Robolectric against a stub server: it signs in, writes
 * a minus 30 stock movement for milk on the device, sets the report's static filters, and hosts
 * the fragment in a ContainerActivity. It then polls the adapter's raw rows and footer until they
 * reflect each filter state. The filters are static fields, so one is set before the activity is
 * built and the rest are changed while the report is shown, with the test waiting for the list to
 * reload. The stub server lives in a field so that tearDown can stop it.
 */
package com.elderen.tradeagent.products.shared.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SearchView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The "products in stock" report sums each product's stock records up to the chosen date (the
 * synced balance and the movements written on the device); the period filter moves that date.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductListInStockReportFragmentTest {

    /**
     * Id used to load the milk product for the movement; milkInStock finds the same product by its
     * name, because the report rows are raw results read by column name.
     */
    private static final String MILK = "f0000000-0000-4000-8000-000000000001";

    /**
     * Set by SignedIn.start(); held here so tearDown can stop it after the test, whether it passed
     * or failed.
     */
    private StubServer stub;

    @After
    public void tearDown() {
        // Null when the test failed before SignedIn.start() returned.
        if (stub != null) stub.stop();
    }

    @Test
    public void sumsStockUpToThePeriod() throws Exception {
        // Must come first: the DAO lookups below read the catalog that the sign-in sync loads.
        stub = SignedIn.start();
        // A movement written on the device: milk (100 in stock after the sync) less 30
        ProjectHelper project = ProjectHelper.instance();
        ProductInStockDao stockDao = project.getDao(OrmProductInStock.class);
        OrmProductInStock movement = new OrmProductInStock();
        movement.setPeriod(DateTime.now());
        movement.setProduct(((ProductDao) project.getDao(OrmProduct.class)).queryForId(java.util.UUID.fromString(MILK)));
        // Uses the first warehouse found; get(0) throws if the sync loaded none.
        movement.setWarehouse(((WarehouseDao) project.getDao(OrmWarehouse.class)).queryForAll().get(0));
        // A negative amount lowers the balance: 100 from the sync plus minus 30 gives the 70 the
        // test waits for.
        movement.setInStock(OrmDecimal.valueOf(-30));
        stockDao.create(movement);
        // Set before the activity is built, so the report's first load already uses Today, which
        // covers the movement dated now.
        ProductListInStockReportFragment.FilterPeriod.set(OrmPeriod.Today);

        Bundle extras = new Bundle();
        // ContainerActivity creates the fragments named under "fragmentClasses"; the first one is
        // read back below through getValue("fragments").
        BundleHelper.put(null, extras, "fragmentClasses", ProductListInStockReportFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ProductListInStockReportFragment report = (ProductListInStockReportFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];

        // milkInStock returns -1 until the adapter and the milk row exist, so this polls for up to
        // 20000 ms until the sum appears.
        SignedIn.idleUntil(() -> milkInStock(report) == 70.0, 20000);
        assertEquals(70.0, milkInStock(report), 0.001);

        // A search by article keeps the row, and the footer totals the rows shown
        SignedIn.idleUntil(() -> AppRunner.find(activity.getWindow().getDecorView(), SearchView.class) != null, 5000);
        AppRunner.find(activity.getWindow().getDecorView(), SearchView.class).setQuery("МЛК", true);
        // The query is submitted (second argument true), and the list filters down to the single
        // matching row.
        SignedIn.idleUntil(() -> report.getAdapter().getItemList().size() == 1, 10000);
        assertEquals(70.0, milkInStock(report), 0.001);
        // The footer is compared as the string NumberHelper.standartFormat gives, so the test
        // follows the app's number formatting whatever the locale.
        assertEquals(NumberHelper.standartFormat(70.0), report.getAdapter().getResultStatement().getResult(1));

        // A period that ends before anything was recorded leaves no stock to show
        ProductListInStockReportFragment.FilterPeriodTo.set(DateTime.now().minusYears(5));
        // The end date five years back takes effect once the period switches to Period, and it
        // falls before the synced balance and the movement.
        ProductListInStockReportFragment.FilterPeriod.set(OrmPeriod.Period);
        SignedIn.idleUntil(() -> report.getAdapter().getItemList().isEmpty(), 20000);
        // -1 is milkInStock's result for a missing row, not a stock amount.
        assertEquals(-1.0, milkInStock(report), 0.001);
    }

    /**
     * Returns milk's in_stock as a double, or -1 while there is no adapter or no row with that
     * name.
     */
    private static double milkInStock(ProductListInStockReportFragment report) {
        if (report.getAdapter() == null) return -1;
        List<OrmRawResult> rows = report.getAdapter().getItemList();
        for (OrmRawResult row : rows) {
            // The column value is cast to Number because the raw result may hold any numeric type.
            if ("Молоко 3,2% 1 л".equals(row.get("name"))) return ((Number) row.get("in_stock")).doubleValue();
        }
        return -1;
    }
}
