package com.elderen.tradeagent.customerorder.customerorderlist;

import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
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
import org.robolectric.fakes.RoboMenuItem;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * The customer order list: the selected orders are copied (written, not posted) and deleted
 * through the list's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerOrderListFragmentTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void copiesAndDeletesSelectedOrders() throws Exception {
        stub = SignedIn.start();
        ProjectHelper project = ProjectHelper.instance();
        CustomerOrderDao dao = project.getDao(OrmCustomerOrder.class);
        OrmCustomerOrder order = dao.newElement();
        order.setResponsible(((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee());
        order.setPartner(((PartnerDao) project.getDao(OrmPartner.class)).queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000001")));
        dao.makePosted(order, DocumentDao.PostMode.WRITE);
        CustomerOrderListFragment.FilterPeriod.set(OrmPeriod.Today);

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", CustomerOrderListFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        CustomerOrderListFragment list = (CustomerOrderListFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];
        SignedIn.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 20000);
        assertEquals(1, list.getAdapter().getItemCount());

        list.getAdapter().selectAll();
        list.getActionModeAdapter().onActionItemClicked(null, new RoboMenuItem(R.id.action_copy));
        SignedIn.idleUntil(() -> list.getAdapter().getItemCount() == 2, 20000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, dao.queryBuilder().where().eq("deleted", false).and().eq("posted", false).countOf());

        list.getAdapter().selectAll();
        list.getActionModeAdapter().onActionItemClicked(null, new RoboMenuItem(R.id.action_delete));
        SignedIn.idleUntil(() -> list.getAdapter().getItemCount() == 0, 20000);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
