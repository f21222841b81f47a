/*
 * Hosts the product kind list in ContainerActivity by naming its class in the fragmentClasses
 * extra. The test waits for the first row of the current page and expects exactly one kind. It
 * taps that row and builds the card activity from the intent the tap started, checking the name
 * shown there.
 */
package com.elderen.tradeagent.productkinds.productkindlist;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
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
 * The product kinds: a tapped kind opens in its card.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductKindListFragmentTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void kindOpensItsCard() throws Exception {
        stub = SignedIn.start();
        Bundle extras = new Bundle();
        // The container creates its fragments from these class names, so this list is the only
        // one, at index 0 of fragments.
        BundleHelper.put(null, extras, "fragmentClasses", ProductKindListFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ProductKindListFragment list = (ProductKindListFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];
        // Page, page view and first view holder can each still be null while data loads, hence the
        // chained checks and the 20 s limit.
        SignedIn.idleUntil(() -> list.getCurrentPage() != null && list.getCurrentPage().getPageView() != null
                && list.getCurrentPage().getPageView().getRecyclerView().findViewHolderForAdapterPosition(0) != null, 20000);
        RecyclerView rows = list.getCurrentPage().getPageView().getRecyclerView();
        // The signed-in data must hold exactly one product kind for this count.
        assertEquals(1, rows.getAdapter().getItemCount());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Idles 100 ms so the click handler runs and records the start.
        SignedIn.idleUntil(() -> false, 100);
        // Robolectric records the started intent instead of launching it, so the card is built
        // from that intent by hand.
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductKindActivity.class.getName(), card.getComponent().getClassName());
        ProductKindActivity kind = Robolectric.buildActivity(ProductKindActivity.class, card).setup().get();
        assertEquals("Продукты питания", ((TextView) kind.findViewById(R.id.et_name)).getText().toString());
    }
}
