/*
 * Hosts `PartnerListFragment` in `ContainerActivity` by naming its class in the "fragmentClasses"
 * extra. The test waits for three partners to load and submits "магазин" in the toolbar search,
 * expecting one match. It then taps that row and checks that the started intent opens
 * `PartnerActivity` with the found partner under "object".
 */
package com.elderen.tradeagent.partners.partnerlist;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.partners.partner.PartnerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The partner list: a search typed in the toolbar narrows the synced partners, and a tap opens
 * the card of the partner found.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerListFragmentTest {

    /**
     * Kept in a field so `tearDown` can stop the server the test started.
     */
    private StubServer stub;

    @After
    public void tearDown() {
        // Null when the test failed before `SignedIn.start()` returned.
        if (stub != null) stub.stop();
    }

    @Test
    public void searchNarrowsListAndTapOpensCard() throws Exception {
        stub = SignedIn.start();
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", PartnerListFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // The first element of the activity's "fragments" array is the hosted list.
        PartnerListFragment list = (PartnerListFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];
        // Loading can outlast setup, so this waits up to 20000 ms for exactly three items.
        SignedIn.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 20000);
        assertEquals(3, list.getAdapter().getItemCount());

        SignedIn.idleUntil(() -> AppRunner.find(activity.getWindow().getDecorView(), SearchView.class) != null, 5000);
        // The `SearchView` is looked up in the decor view because it lives in the toolbar. Passing
        // true submits the query.
        AppRunner.find(activity.getWindow().getDecorView(), SearchView.class).setQuery("магазин", true);
        SignedIn.idleUntil(() -> list.getAdapter().getItemCount() == 1, 10000);
        assertEquals(1, list.getAdapter().getItemCount());

        RecyclerView recyclerView = list.getCurrentPage().getPageView().getRecyclerView();
        // A holder for position 0 exists only after the narrowed list is laid out.
        SignedIn.idleUntil(() -> recyclerView.findViewHolderForAdapterPosition(0) != null, 5000);
        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A short pause lets the click's work run before the started intent is read.
        SignedIn.idleUntil(() -> false, 100);
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(PartnerActivity.class.getName(), card.getComponent().getClassName());
        // Reads the partner back from the card's extras under "object", the same key the card
        // itself uses.
        OrmPartner partner = BundleHelper.get(activity, card.getExtras(), "object");
        assertEquals("Магазин «Берёзка»", partner.getName());
    }
}
