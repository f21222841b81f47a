/*
 * Opens the contact information list in a ContainerActivity the way a document asks for a delivery
 * address, waits for the first row, taps it and reads back the result the activity sets. The list
 * is set up only through the Bundle extras written with BundleHelper, so those keys and values are
 * what the test pins down. The data comes with the StubServer that SignedIn.start returns, and
 * tearDown stops it.
 */
package com.elderen.tradeagent.contactinformations.contactinformationlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.SignedIn;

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
 * The contact information list in selection mode, as a document opens it for a delivery address:
 * it lists the partner's addresses only, and the tapped one goes back under "object".
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInformationListFragmentTest {

    private StubServer stub;

    @After
    public void tearDown() {
        // The field stays null when start throws before assigning it. Skipping stop then keeps a
        // NullPointerException from hiding the real failure.
        if (stub != null) stub.stop();
    }

    @Test
    public void selectsPartnerAddress() throws Exception {
        stub = SignedIn.start();
        PartnerDao partners = ProjectHelper.instance().getDao(OrmPartner.class);
        OrmPartner partner = partners.queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000002"));
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "partner", partner);
        BundleHelper.put(null, extras, "contactType", OrmContactType.Address);
        BundleHelper.put(null, extras, "pagination", false);
        BundleHelper.put(null, extras, "mode", "selection");
        BundleHelper.put(null, extras, "fragmentClasses", ContactInformationListFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // ContainerActivity keeps the fragments it built from fragmentClasses under "fragments".
        // The list is the first and only one named.
        ContactInformationListFragment list = (ContactInformationListFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];
        // Loading is asynchronous. The wait ends only once a page, its view and a view holder for
        // position 0 all exist, so the click below lands on a bound row.
        SignedIn.idleUntil(() -> list.getCurrentPage() != null && list.getCurrentPage().getPageView() != null
                && list.getCurrentPage().getPageView().getRecyclerView().findViewHolderForAdapterPosition(0) != null, 20000);
        RecyclerView rows = list.getCurrentPage().getPageView().getRecyclerView();
        // Exactly one row is expected: the partner's single entry under the Address type.
        assertEquals(1, rows.getAdapter().getItemCount());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The condition is never true, so this only runs queued work for the short timeout. That
        // lets the click's result be set before it is read.
        SignedIn.idleUntil(() -> false, 100);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        OrmContactInformation address = BundleHelper.get(activity, shadowOf(activity).getResultIntent().getExtras(), "object");
        assertEquals("г. Москва, Садовая ул., д. 12", address.getView());
    }
}
