/*
 * Checks the list of products with stock and price under Robolectric: it signs in against the stub
 * server, sets the static period and price-type filters, and hosts the fragment in a
 * ContainerActivity. The test reads the milk row's two subtitle views, first under one price type
 * and then under another that is set while the list is shown, and waits for the list to refresh.
 * text() finds those views by climbing from the milk name to its RecyclerView row.
 */
package com.elderen.tradeagent.products.shared.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertTrue;

/**
 * Products in stock with prices: each product shows its stock and its price of the price type
 * chosen in the filter; another price type shows that type's price.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductListWithInStockAndPriceFragmentTest {

    /**
     * Display name matched as view text by AppRunner.find, both when waiting for the row and in
     * text().
     */
    private static final String MILK = "Молоко 3,2% 1 л";

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void showsStockAndPriceOfTheChosenType() throws Exception {
        stub = SignedIn.start();
        PriceTypeDao priceTypes = ProjectHelper.instance().getDao(OrmPriceType.class);
        ProductListWithInStockAndPriceFragment.FilterPeriod.set(OrmPeriod.Today);
        // The price type the first assertions expect, set before the activity is built so the
        // first load uses it.
        ProductListWithInStockAndPriceFragment.FilterPriceType.set(priceTypes.queryForId(UUID.fromString("9a000000-0000-4000-8000-000000000002")));

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", ProductListWithInStockAndPriceFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // The list may open on the product's group instead of the product, so the wait accepts
        // either one.
        SignedIn.idleUntil(() -> AppRunner.find(root, MILK) != null || AppRunner.find(root, "Молочная продукция") != null, 20000);
        // The products are inside their group
        if (AppRunner.find(root, MILK) == null) AppRunner.click(root, "Молочная продукция");
        // The price is the last field to fill, so once it appears the stock figure is also ready.
        SignedIn.idleUntil(() -> text(root, R.id.tv_subtitle2).contains("99"), 20000);
        // 120 received less 20 sold, at the retail price
        assertTrue(text(root, R.id.tv_subtitle), text(root, R.id.tv_subtitle).contains("100"));
        // Both comma and dot are accepted as the decimal separator, because the separator depends
        // on the locale.
        assertTrue(text(root, R.id.tv_subtitle2), text(root, R.id.tv_subtitle2).matches(".*99[,.]9.*"));

        // Changed while the list is shown; the list must refresh the price without being
        // relaunched.
        ProductListWithInStockAndPriceFragment.FilterPriceType.set(priceTypes.queryForId(UUID.fromString("9a000000-0000-4000-8000-000000000001")));
        SignedIn.idleUntil(() -> text(root, R.id.tv_subtitle2).contains("85"), 20000);
        assertTrue(text(root, R.id.tv_subtitle2), text(root, R.id.tv_subtitle2).matches(".*85[,.]5.*"));
    }

    /** The text of the view with the id in the milk row, or "" while the row is not shown. */
    private static String text(View root, int id) {
        // The name view sits inside the row, so the loop climbs parents until it reaches the row
        // view that is a direct child of the RecyclerView.
        View view = AppRunner.find(root, MILK);
        while (view != null && !(view.getParent() instanceof RecyclerView)) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        // Returning "" instead of null lets the idleUntil conditions call contains() before the
        // row exists.
        if (view == null) return "";
        TextView field = view.findViewById(id);
        return field == null ? "" : field.getText().toString();
    }
}
