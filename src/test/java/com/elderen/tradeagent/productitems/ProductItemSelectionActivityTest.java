package com.elderen.tradeagent.productitems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product selection (cart) of a document: its rows show each product's name, price at the
 * document's price type and stock, a tap adds the product, "+" counts one, and leaving the screen
 * hands the lines back to the document.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductItemSelectionActivityTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void chosenProductsGoBackToTheDocument() throws Exception {
        stub = SignedIn.start();
        ProductItemSelectionActivity activity = open();

        // A row shows the product's name, its price at the document's price type and its stock
        ProductItemSelectionViewFactory.ViewHolder bread = row(activity, "Хлеб «Бородинский»");
        assertEquals("54.00 Российский рубль (ХЛБ-004)", bread.tvFaceInfo.getText().toString());
        assertEquals("40.00\nшт", bread.tvFaceQuantity.getText().toString());
        choose(bread);
        row(activity, "Молочная продукция").itemView.performClick();
        choose(row(activity, "Молоко 3,2% 1 л"));

        // Back leaves the group, then the screen
        SignedIn.back(activity);
        SignedIn.back(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<ProductItem> lines = BundleHelper.get(activity, shadowOf(activity).getResultIntent().getExtras(), "object");
        assertEquals(2, lines.size());
        assertEquals("Хлеб «Бородинский»", lines.get(0).getProduct().getName());
        assertEquals(54.0, lines.get(0).getPrice().doubleValue(), 0.001);
        assertEquals("Молоко 3,2% 1 л", lines.get(1).getProduct().getName());
        assertEquals(85.5, lines.get(1).getPrice().doubleValue(), 0.001);
        assertEquals(139.5, ProductItem.fetchAmount(lines).doubleValue(), 0.001);
    }

    @Test
    public void chosenProductOffersItsPackageUnit() throws Exception {
        stub = SignedIn.start();
        ProductItemSelectionActivity activity = open();
        row(activity, "Молочная продукция").itemView.performClick();
        ProductItemSelectionViewFactory.ViewHolder milk = row(activity, "Молоко 3,2% 1 л");
        choose(milk);
        SignedIn.idleUntil(() -> milk.spBackUnit.getAdapter() != null && milk.spBackUnit.getAdapter().getCount() > 1, 5000);

        // Its own unit and the box it is packed in, after the spinner's "nothing selected" row
        List<String> units = new ArrayList<>();
        for (int index = 1; index < milk.spBackUnit.getAdapter().getCount(); index++) units.add(milk.spBackUnit.getAdapter().getItem(index).toString());
        assertEquals(Arrays.asList("шт", "Коробка (12 шт)"), units);
    }

    @Test
    public void scannedBoxOfAProductInPiecesGetsALineOfItsOwn() throws Exception {
        stub = SignedIn.start();
        ProductItemSelectionActivity activity = open();
        row(activity, "Хлеб «Бородинский»");

        // Milk by its piece barcode, then by the barcode of its box of 12
        for (String barcode : new String[] { "4600001000014", "4600001000113" }) {
            ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned(barcode));
        }
        SignedIn.idleUntil(() -> false, 500);

        List<ProductItem> lines = activity.getValue("productItemList");
        assertEquals(2, lines.size());
        assertEquals("шт", lines.get(0).getUnit().getName());
        assertEquals("Коробка (12 шт)", lines.get(1).getUnit().getName());
    }

    /** The product selection of a new document with the demo organization, price type, warehouse and currency. */
    private static ProductItemSelectionActivity open() throws Exception {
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
        return Robolectric.buildActivity(ProductItemSelectionActivity.class, intent).setup().get();
    }

    /** The holder of the visible row that shows name, once the list has loaded it. */
    private static ProductItemSelectionViewFactory.ViewHolder row(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        SignedIn.idleUntil(() -> AppRunner.find(root, name) != null, 10000);
        View view = AppRunner.find(root, name);
        assertNotNull("Не найдено в списке: " + name, view);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return (ProductItemSelectionViewFactory.ViewHolder) ((RecyclerView) view.getParent()).getChildViewHolder(view);
    }

    /** Taps the row, which adds its product and turns the row to its quantity side, then taps "+" there. */
    private static void choose(ProductItemSelectionViewFactory.ViewHolder row) throws Exception {
        row.itemView.performClick();
        SignedIn.idleUntil(() -> row.vwBack.getVisibility() == View.VISIBLE, 5000);
        row.bnBackIncrease.performClick();
    }

    private static <T> T byId(ProjectHelper project, Class<T> type, String id) throws Exception {
        return ((com.j256.ormlite.dao.Dao<T, UUID>) project.getDao((Class) type)).queryForId(UUID.fromString(id));
    }
}
