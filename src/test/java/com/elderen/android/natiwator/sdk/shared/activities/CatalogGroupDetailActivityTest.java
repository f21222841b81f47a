package com.elderen.android.natiwator.sdk.shared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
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
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A catalog group's parent is chosen in the group picker: opening a group there and choosing it
 * returns it under "object", and the group screen takes it as the parent.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogGroupDetailActivityTest {

    private StubServer stub;
    private ProductDao products;

    @After
    public void tearDown() {
        if (products != null) products.setCanEdit(false);
        if (stub != null) stub.stop();
    }

    @Test
    public void chosenParentGroupComesBack() throws Exception {
        stub = SignedIn.start();
        products = ProjectHelper.instance().getDao(OrmProduct.class);
        products.setCanEdit(true);
        OrmProduct group = products.newGroup();
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", group);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogGroupDetailActivity.class).putExtras(extras);
        ActivityController<CatalogGroupDetailActivity> screen = Robolectric.buildActivity(CatalogGroupDetailActivity.class, intent).setup();
        CatalogGroupDetailActivity detail = screen.get();
        SignedIn.idleUntil(() -> detail.findViewById(R.id.et_parent) != null, 5000);
        detail.findViewById(R.id.et_parent).performClick();

        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(CatalogGroupSelectionListActivity.class.getName(), pick.getComponent().getClassName());
        screen.pause().stop();
        CatalogGroupSelectionListActivity picker = Robolectric.buildActivity(CatalogGroupSelectionListActivity.class, pick).setup().get();
        OrmGridFragment<?> list = picker.getValue("selectionListFragment");
        SignedIn.idleUntil(() -> list.getCurrentPage() != null && list.getCurrentPage().getPageView() != null
                && list.getCurrentPage().getPageView().getRecyclerView().findViewHolderForAdapterPosition(0) != null, 10000);
        RecyclerView rows = list.getCurrentPage().getPageView().getRecyclerView();
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        SignedIn.idleUntil(() -> false, 300);
        list.getView().findViewById(R.id.fab_single).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's answer reaches the group screen as the device hands it back on return
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        screen.restart().resume();
        SignedIn.idleUntil(() -> false, 300);
        assertEquals("Молочная продукция", ((OrmProduct) ((OrmProduct) detail.getValue("object")).getParent()).getName());
        assertEquals("Молочная продукция", ((TextView) detail.findViewById(R.id.et_parent)).getText().toString());
    }
}
