package com.elderen.tradeagent.products.product;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.products.shared.fragments.ProductInStockReportFragment;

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
 * The product card: its details tab shows the product, and its actions tab opens the product's
 * stock report.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void cardShowsProductAndOpensItsStock() throws Exception {
        stub = SignedIn.start();
        ProductDao dao = ProjectHelper.instance().getDao(OrmProduct.class);
        OrmProduct product = dao.queryForId(UUID.fromString("f0000000-0000-4000-8000-000000000001"));

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", product);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtras(extras);
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        SignedIn.idleUntil(() -> activity.findViewById(R.id.et_article) != null, 5000);
        assertEquals("Молоко 3,2% 1 л", ((TextView) activity.findViewById(R.id.et_name)).getText().toString());
        assertEquals("МЛК-001", ((TextView) activity.findViewById(R.id.et_article)).getText().toString());

        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        SignedIn.idleUntil(() -> activity.findViewById(R.id.listView) != null, 5000);
        ListView actions = activity.findViewById(R.id.listView);
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), started.getComponent().getClassName());
        ContainerActivity report = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
        assertEquals(ProductInStockReportFragment.class.getName(), report.getValue("fragmentClasses"));
        assertEquals(product.getId(), ((OrmProduct) report.getValue("object")).getId());
    }
}
