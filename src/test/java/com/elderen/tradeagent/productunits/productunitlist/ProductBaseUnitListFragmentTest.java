/*
 * Hosts the base-unit list fragment in a ContainerActivity against the stub server and waits until
 * two rows are bound. It taps the first row and checks that the tap started ProductUnitActivity.
 * It then builds that activity from the recorded intent and checks that it shows the tapped unit's
 * name.
 */
package com.elderen.tradeagent.productunits.productunitlist;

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
import com.elderen.tradeagent.productunits.productunit.ProductUnitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base product units: the list leaves out a product's own packages, and a tapped unit opens
 * in its card.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductBaseUnitListFragmentTest {

    private StubServer stub;

    @After
    public void tearDown() {
        // Null when the test failed before SignedIn.start() returned.
        if (stub != null) stub.stop();
    }

    @Test
    public void listsBaseUnitsAndOpensOne() throws Exception {
        stub = SignedIn.start();
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", ProductBaseUnitListFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ProductBaseUnitListFragment list = (ProductBaseUnitListFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];
        // Waits until the row at position 1 has a view holder, which means at least two rows are
        // bound and position 0 can be read and tapped.
        SignedIn.idleUntil(() -> list.getCurrentPage() != null && list.getCurrentPage().getPageView() != null
                && list.getCurrentPage().getPageView().getRecyclerView().findViewHolderForAdapterPosition(1) != null, 20000);
        RecyclerView rows = list.getCurrentPage().getPageView().getRecyclerView();
        // Two base units are expected: the list leaves out the products' own packages.
        assertEquals(2, rows.getAdapter().getItemCount());

        // The name is read before the tap, so it can later be compared with the opened card.
        String tapped = ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(com.elderen.android.sdk.R.id.tv_text)).getText().toString();
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A condition that is never true makes this a fixed 100 ms wait for the click to be
        // handled.
        SignedIn.idleUntil(() -> false, 100);
        // Under Robolectric a started activity is only recorded, so the card is built by hand from
        // the recorded intent.
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductUnitActivity.class.getName(), card.getComponent().getClassName());
        ProductUnitActivity unit = Robolectric.buildActivity(ProductUnitActivity.class, card).setup().get();
        // et_name in the card must show the same text as the tapped row.
        assertEquals(tapped, ((TextView) unit.findViewById(R.id.et_name)).getText().toString());
    }
}
