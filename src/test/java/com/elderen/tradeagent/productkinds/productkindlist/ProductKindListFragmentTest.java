package com.elderen.tradeagent.productkinds.productkindlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.productkinds.productkind.ProductKindActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product kinds: a tapped kind opens in its card, and "create group" opens a new group in the
 * catalog group screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductKindListFragmentTest {

    private StubServer stub;
    private ProductKindDao dao;

    @After
    public void tearDown() {
        if (dao != null) dao.setCanCreate(false);
        if (stub != null) stub.stop();
    }

    @Test
    public void kindOpensItsCardAndGroupIsCreated() throws Exception {
        stub = SignedIn.start();
        dao = ProjectHelper.instance().getDao(OrmProductKind.class);
        dao.setCanCreate(true);
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", ProductKindListFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ProductKindListFragment list = (ProductKindListFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];
        SignedIn.idleUntil(() -> list.getCurrentPage() != null && list.getCurrentPage().getPageView() != null
                && list.getCurrentPage().getPageView().getRecyclerView().findViewHolderForAdapterPosition(0) != null, 20000);
        RecyclerView rows = list.getCurrentPage().getPageView().getRecyclerView();
        assertEquals(1, rows.getAdapter().getItemCount());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        SignedIn.idleUntil(() -> false, 100);
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductKindActivity.class.getName(), card.getComponent().getClassName());
        ProductKindActivity kind = Robolectric.buildActivity(ProductKindActivity.class, card).setup().get();
        assertEquals("Продукты питания", ((TextView) kind.findViewById(R.id.et_name)).getText().toString());

        fab(list.getView(), activity.getString(R.string.msg_create_group)).performClick();
        Intent group = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CatalogGroupDetailActivity.class.getName(), group.getComponent().getClassName());
        OrmProductKind created = BundleHelper.get(activity, group.getExtras(), "object");
        assertEquals(OrmCatalog.ElementType.GROUP, created.getElementType());
    }

    private static View fab(View view, String label) {
        if (view instanceof com.github.clans.fab.FloatingActionButton && label.equals(((com.github.clans.fab.FloatingActionButton) view).getLabelText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = fab(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
