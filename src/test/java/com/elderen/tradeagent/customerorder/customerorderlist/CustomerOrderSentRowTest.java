package com.elderen.tradeagent.customerorder.customerorderlist;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.partners.shared.fragments.PartnerDocumentListFragment;
import com.elderen.tradeagent.shared.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A document's row on screen follows its upload: the partner's document list shows, once the
 * order is sent, the state the server gave it. A class of its own, as the main screen's start
 * opens the account anew in this test's Application, which empties the data a second test of a
 * class downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerOrderSentRowTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void sentRowShowsTheServersState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stub = SignedIn.start();
        // The main screen's start sets the account's jobs to run
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppRunner.follow(AppRunner.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), 10000, activity -> activity instanceof MainActivity);
        Set<Integer> before = CustomerOrderListSendTest.jobIds();
        OrmCustomerOrder order = CustomerOrderListSendTest.post(stub);
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", PartnerDocumentListFragment.class.getName());
        BundleHelper.put(null, extras, "partner", order.getPartner());
        ContainerActivity list = Robolectric.buildActivity(ContainerActivity.class, new Intent(app, ContainerActivity.class).putExtras(extras)).setup().get();
        SignedIn.idleUntil(() -> list.findViewById(R.id.iv_sync_state) != null, 20000);
        ImageView state = list.findViewById(R.id.iv_sync_state);
        assertEquals(R.drawable.ic_sync_state_local, shadowOf(state.getDrawable()).getCreatedFromResId());

        CustomerOrderListSendTest.runJobsStartingNow(before);
        SignedIn.idleUntil(() -> false, 500);
        assertEquals(R.drawable.ic_sync_state_verified, shadowOf(state.getDrawable()).getCreatedFromResId());
    }
}
