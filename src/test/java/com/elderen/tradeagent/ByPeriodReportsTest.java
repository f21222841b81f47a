/*
 * Tests the by-period reports for customer orders, sales and income cash orders against documents
 * written on the device after SignedIn.start has logged in and synced. written creates one
 * document of a given type for a partner, with an amount of 100.0 and a chosen creation time.
 * listWrittenDocuments and the From/To preferences set each report's static filters before any
 * report is opened. partners and totalFound then open a report in a ContainerActivity and idle the
 * main looper until its grid is filled, then read either the partner names or the footer total.
 * These filters are shared static preferences, so each test sets every filter it depends on.
 */
package com.elderen.tradeagent;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.customerorder.shared.fragments.CustomerOrderByPeriodReportFragment;
import com.elderen.tradeagent.incomecashorders.shared.IncomeCashOrderByPeriodReportFragment;
import com.elderen.tradeagent.salesofproducts.shared.fragments.SaleOfProductsByPeriodReportFragment;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * The customer order, sale and income cash order reports by period: with a chosen period, a
 * document made within it is listed under its partner, and one made after it is not.
 */
@RunWith(RobolectricTestRunner.class)
public class ByPeriodReportsTest {

    /**
     * Partner ids looked up with queryForId; INSIDE's documents are the ones each test expects to
     * see, and OUTSIDE's documents are the ones it expects to be left out.
     */
    private static final String INSIDE = "9b000000-0000-4000-8000-000000000001";
    private static final String OUTSIDE = "9b000000-0000-4000-8000-000000000003";

    /**
     * Kept in a field so tearDown can stop it; it stays null if SignedIn.start throws.
     */
    private StubServer stub;

    @After
    public void tearDown() {
        // The null check covers a test that failed before the server was assigned.
        if (stub != null) stub.stop();
    }

    @Test
    public void listOnlyDocumentsOfThePeriod() throws Exception {
        stub = SignedIn.start();
        List<Class<? extends OrmDocument>> documents = Arrays.asList(OrmCustomerOrder.class, OrmSaleOfProducts.class, OrmIncomeCashOrder.class);
        for (Class<? extends OrmDocument> type : documents) {
            // 10 March lies within the 5 to 15 March range set below, while the 20 March document
            // lies after it.
            written(type, INSIDE, new DateTime(2025, 3, 10, 10, 0));
            written(type, OUTSIDE, new DateTime(2025, 3, 20, 10, 0));
        }
        // The period kind is set before the From/To bounds; all of them take effect only when a
        // report is opened further down.
        listWrittenDocuments(OrmPeriod.Period);
        for (OrmPreference.OrmDateTimePreference from : Arrays.asList(CustomerOrderByPeriodReportFragment.FilterPeriodFrom,
                SaleOfProductsByPeriodReportFragment.FilterPeriodFrom, IncomeCashOrderByPeriodReportFragment.FilterPeriodFrom))
            from.set(new DateTime(2025, 3, 5, 0, 0));
        // The end is 23:59:59.999 on 15 March, so the whole of that day counts, and the 20 March
        // document still falls after it.
        for (OrmPreference.OrmDateTimePreference to : Arrays.asList(CustomerOrderByPeriodReportFragment.FilterPeriodTo,
                SaleOfProductsByPeriodReportFragment.FilterPeriodTo, IncomeCashOrderByPeriodReportFragment.FilterPeriodTo))
            to.set(new DateTime(2025, 3, 15, 23, 59, 59, 999));

        // Each report must list exactly one row, for INSIDE's partner, so OUTSIDE's later document
        // leaves no row at all.
        List<String> expected = Collections.singletonList("ИП Петров Пётр Сергеевич");
        assertEquals(expected, partners(CustomerOrderByPeriodReportFragment.class));
        assertEquals(expected, partners(SaleOfProductsByPeriodReportFragment.class));
        assertEquals(expected, partners(IncomeCashOrderByPeriodReportFragment.class));
    }

    @Test
    public void searchBySequenceNumberTotalsThePartnerFound() throws Exception {
        stub = SignedIn.start();
        // The sequence number is set locally so the search has a known value to match.
        PartnerDao partnerDao = ProjectHelper.instance().getDao(OrmPartner.class);
        OrmPartner partner = partnerDao.queryForId(UUID.fromString(INSIDE));
        // The query "000017" is only part of "00-000017", so the single expected match depends on
        // the search matching part of the number.
        partner.setSequenceNumber("00-000017");
        partnerDao.update(partner);
        for (Class<? extends OrmDocument> type : Arrays.asList(OrmCustomerOrder.class, OrmSaleOfProducts.class, OrmIncomeCashOrder.class)) {
            // Both partners' documents are dated now, so the Today period lists both, and only the
            // search tells them apart.
            written(type, INSIDE, DateTime.now());
            written(type, OUTSIDE, DateTime.now());
        }
        // Today is used so the period itself filters nothing here.
        listWrittenDocuments(OrmPeriod.Today);

        // The found partner has one document of 100.0, so its total is 100.0 in the app's number
        // format; if OUTSIDE's row were still counted, the total would be 200.0.
        assertEquals(NumberHelper.standartFormat(100.0), totalFound(CustomerOrderByPeriodReportFragment.class, "000017"));
        assertEquals(NumberHelper.standartFormat(100.0), totalFound(SaleOfProductsByPeriodReportFragment.class, "000017"));
        assertEquals(NumberHelper.standartFormat(100.0), totalFound(IncomeCashOrderByPeriodReportFragment.class, "000017"));
    }

    /** The documents are written, not posted: all three reports list written ones of the period. */
    private static void listWrittenDocuments(OrmPeriod period) {
        CustomerOrderByPeriodReportFragment.FilterShowOnlyPosted.set(false);
        SaleOfProductsByPeriodReportFragment.FilterShowOnlyPosted.set(false);
        IncomeCashOrderByPeriodReportFragment.FilterShowOnlyPosted.set(false);
        CustomerOrderByPeriodReportFragment.FilterPeriod.set(period);
        SaleOfProductsByPeriodReportFragment.FilterPeriod.set(period);
        IncomeCashOrderByPeriodReportFragment.FilterPeriod.set(period);
    }

    /** Opens the report, searches it as a user types in the toolbar's search field and returns the footer's total. */
    @SuppressWarnings("unchecked")
    private static String totalFound(Class<? extends OrmGridFragment<OrmRawResult>> reportClass, String text) throws Exception {
        Bundle extras = new Bundle();
        // The fragmentClasses extra tells ContainerActivity which report fragment to show.
        BundleHelper.put(null, extras, "fragmentClasses", reportClass.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        OrmGridFragment<OrmRawResult> report = (OrmGridFragment<OrmRawResult>) ((OrmFragment[]) activity.getValue("fragments"))[0];
        // Waiting for two rows, one for each partner, makes sure the later drop to one row comes
        // from the search and not from loading that is still underway.
        SignedIn.idleUntil(() -> report.getAdapter() != null && report.getAdapter().getItemList().size() == 2, 20000);
        // The SearchView is looked up under the decor view and may not exist right after setup, so
        // the test waits for it before typing.
        SignedIn.idleUntil(() -> AppRunner.find(activity.getWindow().getDecorView(), SearchView.class) != null, 5000);
        // Passing true submits the query, as pressing the search key does.
        AppRunner.find(activity.getWindow().getDecorView(), SearchView.class).setQuery(text, true);
        SignedIn.idleUntil(() -> report.getAdapter().getItemList().size() == 1, 10000);
        // The condition is always false, so this idles the full 300 ms and lets the footer catch
        // up with the filtered rows.
        SignedIn.idleUntil(() -> false, 300);
        // The footer's child tagged 1 is the one read as the total.
        return ((TextView) report.getView().findViewById(R.id.footer).findViewWithTag(1)).getText().toString();
    }

    /** Opens the report as the drawer's report entries do and returns the partners it lists. */
    @SuppressWarnings("unchecked")
    private static List<String> partners(Class<? extends OrmGridFragment<OrmRawResult>> reportClass) throws Exception {
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", reportClass.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        OrmGridFragment<OrmRawResult> report = (OrmGridFragment<OrmRawResult>) ((OrmFragment[]) activity.getValue("fragments"))[0];
        // Waiting for the first row, then idling the full 300 ms, lets the rest of the rows arrive
        // before they are read.
        SignedIn.idleUntil(() -> report.getAdapter() != null && !report.getAdapter().getItemList().isEmpty(), 20000);
        SignedIn.idleUntil(() -> false, 300);
        List<String> names = new ArrayList<>();
        // Each row is a raw result, and the partner's name is read from its partner_name column.
        for (OrmRawResult row : report.getAdapter().getItemList()) names.add((String) row.get("partner_name"));
        return names;
    }

    @SuppressWarnings("unchecked")
    private static void written(Class<? extends OrmDocument> type, String partnerId, DateTime createdAt) throws Exception {
        ProjectHelper project = ProjectHelper.instance();
        DocumentDao<OrmDocument> dao = (DocumentDao<OrmDocument>) project.getDao(type);
        OrmDocument document = dao.newElement();
        OrmPartner partner = ((PartnerDao) project.getDao(OrmPartner.class)).queryForId(UUID.fromString(partnerId));
        OrmEmployee employee = ((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee();
        if (document instanceof OrmCustomerOrder) {
            ((OrmCustomerOrder) document).setPartner(partner);
            ((OrmCustomerOrder) document).setResponsible(employee);
            ((OrmCustomerOrder) document).setAmount(com.elderen.android.sdk.core.types.OrmCurrencyNumber.valueOf(100.0));
        } else if (document instanceof OrmSaleOfProducts) {
            ((OrmSaleOfProducts) document).setPartner(partner);
            ((OrmSaleOfProducts) document).setResponsible(employee);
            ((OrmSaleOfProducts) document).setAmount(com.elderen.android.sdk.core.types.OrmCurrencyNumber.valueOf(100.0));
        } else {
            ((OrmIncomeCashOrder) document).setPartner(partner);
            ((OrmIncomeCashOrder) document).setResponsible(employee);
            ((OrmIncomeCashOrder) document).setAmount(com.elderen.android.sdk.core.types.OrmCurrencyNumber.valueOf(100.0));
        }
        // The creation time is set last, just before create, so the stored row carries the chosen
        // date that the period filters compare against.
        document.setCreatedAt(createdAt);
        // The document is only created, not posted, which is why listWrittenDocuments turns the
        // posted-only filter off.
        dao.create(document);
    }
}
