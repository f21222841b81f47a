/*
 * Opens the product card for the product whose id is given, loaded from the local database and
 * passed as the object extra. It then checks that the details fields show that product's name and
 * article.
 */
package com.elderen.tradeagent.products.product;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * The product card: its details tab shows the product.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void cardShowsProduct() throws Exception {
        stub = SignedIn.start();
        ProductDao dao = ProjectHelper.instance().getDao(OrmProduct.class);
        // queryForId returns null when the row is absent, so the product must be in the signed-in
        // database.
        OrmProduct product = dao.queryForId(UUID.fromString("f0000000-0000-4000-8000-000000000001"));

        Bundle extras = new Bundle();
        // The card reads its product from the extra named object.
        BundleHelper.put(null, extras, "object", product);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtras(extras);
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        // The article field can appear after setup, so the test waits up to 5 s before reading
        // either field.
        SignedIn.idleUntil(() -> activity.findViewById(R.id.et_article) != null, 5000);
        assertEquals("Молоко 3,2% 1 л", ((TextView) activity.findViewById(R.id.et_name)).getText().toString());
        assertEquals("МЛК-001", ((TextView) activity.findViewById(R.id.et_article)).getText().toString());
    }
}
