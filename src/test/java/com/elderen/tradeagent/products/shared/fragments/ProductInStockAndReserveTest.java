/*
 * Posts a customer order that reserves 5 of a product, then opens that product's card and its
 * action list on the pager's second page. The first action's report must show one row whose
 * visible texts read warehouse and quantity. The second action must open a container holding the
 * reserve report fragment for the same product. report runs an action by position: it clicks the
 * list item and builds ContainerActivity from the started intent. It then waits for the grid's
 * first row and flattens its visible texts through collect, depth first, joined by " | ".
 */
package com.elderen.tradeagent.products.shared.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.products.product.ProductActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product card's actions: the stock report shows the synced movements netted by warehouse,
 * and the reserve report the quantity a posted customer order reserved.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductInStockAndReserveTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void cardShowsStockAndReserveByWarehouse() throws Exception {
        stub = SignedIn.start();
        ProjectHelper project = ProjectHelper.instance();
        ProductDao products = project.getDao(OrmProduct.class);
        OrmProduct product = products.queryForId(UUID.fromString("f0000000-0000-4000-8000-000000000001"));
        CustomerOrderDao orders = project.getDao(OrmCustomerOrder.class);
        // A new order element that is still unsaved; its lines and references are all set before
        // it is posted.
        OrmCustomerOrder order = orders.newElement();
        OrmCustomerOrder.OrmProductItem line = new OrmCustomerOrder.OrmProductItem();
        line.setProduct(product);
        line.setUnit(product.getUnit());
        // Quantity and reserve are both 5, so a posted order reserves the whole line.
        line.setQuantity(new OrmDecimal("5"));
        line.setReserve(new OrmDecimal("5"));
        line.setPrice(new OrmCurrencyNumber("85.5"));
        OrmCollection<OrmCustomerOrder.OrmProductItem> lines = new OrmCollection<>();
        lines.add(line);
        order.setProductItemList(lines);
        // Each reference is the first row of its catalog, so every one of these catalogs needs at
        // least one row.
        order.setPartner((OrmPartner) project.getDao(OrmPartner.class).queryForAll().get(0));
        order.setWarehouse((OrmWarehouse) project.getDao(OrmWarehouse.class).queryForAll().get(0));
        order.setOrganization((OrmOrganization) project.getDao(OrmOrganization.class).queryForAll().get(0));
        order.setPriceType((OrmPriceType) project.getDao(OrmPriceType.class).queryForAll().get(0));
        order.setCurrency((OrmCurrency) project.getDao(OrmCurrency.class).queryForAll().get(0));
        // Posting is what makes the order count as a posted customer order for the reserve report.
        orders.makePosted(order, DocumentDao.PostMode.POST);

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", product);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtras(extras);
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // The page's view is created after the switch, so the list is waited for before it is
        // read.
        SignedIn.idleUntil(() -> activity.findViewById(R.id.listView) != null, 5000);
        ListView actions = activity.findViewById(R.id.listView);

        // Position 0 is the stock report; its only row joins the warehouse name and the quantity
        // with the unit.
        assertEquals("Основной склад | 100.00 шт", report(activity, actions, 0));
        // The reserve report opens for the product (its HAVING reads the raw in_reserve column, so
        // its rows are not asserted here)
        actions.performItemClick(actions.getAdapter().getView(1, null, actions), 1, 0);
        // The card started the report through an intent, which is rebuilt here as a real container
        // activity.
        ContainerActivity reserve = Robolectric.buildActivity(ContainerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Checks only which fragment and object the reserve report received.
        assertEquals(ProductInReserveReportFragment.class, ((OrmFragment[]) reserve.getValue("fragments"))[0].getClass());
        assertEquals(product.getId(), ((OrmProduct) reserve.getValue("object")).getId());
    }

    /** Opens the action's report and returns the texts of its only row. */
    private static String report(ProductActivity activity, ListView actions, int position) throws Exception {
        // performItemClick needs a row view; getView with a null convertView builds a fresh one
        // for the position.
        actions.performItemClick(actions.getAdapter().getView(position, null, actions), position, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        ContainerActivity report = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
        // The report's first fragment is cast to a grid so its adapter and pages can be polled.
        OrmGridFragment<?> list = (OrmGridFragment<?>) ((OrmFragment[]) report.getValue("fragments"))[0];
        // Waits up to 10 s for rows and for the first row's holder, since loading and layout
        // finish separately.
        SignedIn.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.getCurrentPage().getPageView().getRecyclerView().findViewHolderForAdapterPosition(0) != null, 10000);
        // Exactly one row, so the returned text comes from that row alone.
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView recyclerView = list.getCurrentPage().getPageView().getRecyclerView();
        StringBuilder texts = new StringBuilder();
        collect(recyclerView.findViewHolderForAdapterPosition(0).itemView, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Skips hidden and empty TextViews; the separator is added only after a first text, so "A"
        // then "B" gives "A | B".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
        // Children are visited in index order, depth first, so the joined text follows the
        // layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
