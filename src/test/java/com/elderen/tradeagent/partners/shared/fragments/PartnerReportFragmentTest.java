package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.partners.partner.PartnerActivity;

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
 * The actions tab of a partner's card: each action opens its list (settlements, the three
 * by-period reports, documents) for that partner.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerReportFragmentTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void eachActionOpensItsListForThePartner() throws Exception {
        stub = SignedIn.start();
        PartnerDao dao = ProjectHelper.instance().getDao(OrmPartner.class);
        OrmPartner partner = dao.queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000002"));
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", partner);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class).putExtras(extras);
        PartnerActivity activity = Robolectric.buildActivity(PartnerActivity.class, intent).setup().get();
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        SignedIn.idleUntil(() -> activity.findViewById(R.id.listView) != null, 5000);
        ListView actions = activity.findViewById(R.id.listView);

        Class<?>[] lists = {PartnerSettlementListReportFragment.class, PartnerCustomerOrderByPeriodReportFragment.class,
                PartnerSaleOfProductsByPeriodReportFragment.class, PartnerIncomeCashOrderByPeriodReportFragment.class,
                PartnerDocumentListFragment.class};
        assertEquals(lists.length, actions.getAdapter().getCount());
        for (int position = 0; position < lists.length; position++) {
            actions.performItemClick(actions.getAdapter().getView(position, null, actions), position, 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            ContainerActivity report = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
            SignedIn.idleUntil(() -> false, 200);
            OrmFragment fragment = ((OrmFragment[]) report.getValue("fragments"))[0];
            assertEquals(lists[position], fragment.getClass());
            assertEquals(partner.getId(), ((OrmPartner) report.getValue("partner")).getId());
        }
    }
}
