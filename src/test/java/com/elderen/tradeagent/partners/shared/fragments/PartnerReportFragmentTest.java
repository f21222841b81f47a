/*
 * Covers the actions tab of a partner card and the by-period reports it leads to. The first test
 * switches the card's pager to page 2 and clicks each of the five actions in turn. Each started
 * intent is built into a `ContainerActivity`, and the test checks the hosted fragment's class and
 * the report's partner. The second test creates one posted customer order, one sale and one income
 * cash order for the partner, each of 100 with sequence number "00042". It opens the matching
 * report, searches "42" and checks that the result statement's total is 100 in the app's standard
 * number format. Each report gets its own activity in the loop.
 */
package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.partners.partner.PartnerActivity;

import org.joda.time.DateTime;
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
    public void eachActionOpensItsListForThePartner() throws Exception {
        stub = SignedIn.start();
        PartnerDao dao = ProjectHelper.instance().getDao(OrmPartner.class);
        OrmPartner partner = dao.queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000002"));
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", partner);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class).putExtras(extras);
        PartnerActivity activity = Robolectric.buildActivity(PartnerActivity.class, intent).setup().get();
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        // The action list exists only once page 2 is built, so this waits up to 5000 ms for it.
        SignedIn.idleUntil(() -> activity.findViewById(R.id.listView) != null, 5000);
        ListView actions = activity.findViewById(R.id.listView);

        // Listed in the order the action list shows them; position i must open `lists[i]`.
        Class<?>[] lists = {PartnerSettlementListReportFragment.class, PartnerCustomerOrderByPeriodReportFragment.class,
                PartnerSaleOfProductsByPeriodReportFragment.class, PartnerIncomeCashOrderByPeriodReportFragment.class,
                PartnerDocumentListFragment.class};
        // The action count must match, or the loop would skip actions or click past the list.
        assertEquals(lists.length, actions.getAdapter().getCount());
        for (int position = 0; position < lists.length; position++) {
            // A fresh row view from `getView(position, null, actions)` is passed as the clicked
            // view. The item id 0 is not checked.
            actions.performItemClick(actions.getAdapter().getView(position, null, actions), position, 0);
            // Each click's intent is removed from the queue here, so the next iteration reads the
            // next click's intent.
            Intent started = shadowOf(activity).getNextStartedActivity();
            ContainerActivity report = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
            SignedIn.idleUntil(() -> false, 200);
            OrmFragment fragment = ((OrmFragment[]) report.getValue("fragments"))[0];
            assertEquals(lists[position], fragment.getClass());
            // Compares by id, so the check holds whatever partner instance the report holds.
            assertEquals(partner.getId(), ((OrmPartner) report.getValue("partner")).getId());
        }
    }

    @Test
    public void byPeriodTotalFollowsSearch() throws Exception {
        stub = SignedIn.start();
        ProjectHelper project = ProjectHelper.instance();
        OrmPartner partner = ((PartnerDao) project.getDao(OrmPartner.class)).queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000002"));
        // All three documents share the partner and the employee `fetchEmployee` returns.
        OrmEmployee employee = ((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee();
        OrmCustomerOrder order = new OrmCustomerOrder();
        order.setPartner(partner);
        order.setResponsible(employee);
        order.setAmount(OrmCurrencyNumber.valueOf(100.0));
        OrmSaleOfProducts sale = new OrmSaleOfProducts();
        sale.setPartner(partner);
        sale.setResponsible(employee);
        sale.setAmount(OrmCurrencyNumber.valueOf(100.0));
        OrmIncomeCashOrder cash = new OrmIncomeCashOrder();
        cash.setPartner(partner);
        cash.setResponsible(employee);
        cash.setAmount(OrmCurrencyNumber.valueOf(100.0));
        Class<?>[] reports = {PartnerCustomerOrderByPeriodReportFragment.class, PartnerSaleOfProductsByPeriodReportFragment.class,
                PartnerIncomeCashOrderByPeriodReportFragment.class};
        // Lines up with `reports` by index: the customer order feeds the customer order report,
        // and so on.
        OrmDocument[] documents = {order, sale, cash};
        for (int index = 0; index < reports.length; index++) {
            // The sequence number contains "42", the text searched below.
            documents[index].setSequenceNumber("00042");
            documents[index].setPosted(true);
            // Dated at the time of the test run.
            documents[index].setCreatedAt(DateTime.now());
            // The DAO is chosen by each document's runtime class, so each one lands in its own
            // table.
            DocumentDao<OrmDocument> dao = project.getDao(documents[index].getClass());
            dao.create(documents[index]);

            Bundle extras = new Bundle();
            BundleHelper.put(null, extras, "fragmentClasses", reports[index].getName());
            // The report reads its partner from the "partner" extra.
            BundleHelper.put(null, extras, "partner", partner);
            ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras)).setup().get();
            OrmGridFragment<?> report = (OrmGridFragment<?>) ((OrmFragment[]) activity.getValue("fragments"))[0];
            // Waits up to 20000 ms until the report shows exactly one row.
            SignedIn.idleUntil(() -> report.getAdapter() != null && report.getAdapter().getItemCount() == 1, 20000);
            SignedIn.idleUntil(() -> AppRunner.find(activity.getWindow().getDecorView(), SearchView.class) != null, 5000);
            // Submits the search "42" from the toolbar's `SearchView`.
            AppRunner.find(activity.getWindow().getDecorView(), SearchView.class).setQuery("42", true);
            SignedIn.idleUntil(() -> false, 500);
            // The report class name is the failure message. Column 1 of the result statement must
            // equal 100.0 formatted by `NumberHelper.standartFormat` after the search.
            assertEquals(reports[index].getName(), NumberHelper.standartFormat(100.0), report.getAdapter().getResultStatement().getResult(1));
        }
    }
}
