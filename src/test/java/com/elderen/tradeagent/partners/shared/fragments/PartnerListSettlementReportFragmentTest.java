/*
 * Walks the partner settlement report across three screens: the partner list, a partner's records
 * and a record, each in `ContainerActivity`. Balances come from the "settlement_amount_converted"
 * column of each `OrmRawResult` row. Rows are found by the "partner_name" column. `clickRow` taps
 * a bound row and returns the started intent, after asserting that it targets `ContainerActivity`.
 * That intent feeds `open`, and `grid` waits for the new screen's rows before they are read.
 */
package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Partner settlements from the synced register: the list sums each partner's balance, a partner
 * opens its records, and a record opens with its partner.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerListSettlementReportFragmentTest {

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
    public void listPartnerAndRecord() throws Exception {
        stub = SignedIn.start();
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", PartnerListSettlementReportFragment.class.getName());
        ContainerActivity list = open(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras));
        OrmGridFragment<OrmRawResult> partners = grid(list);
        // Two partners have settlements, one row each.
        assertEquals(2, partners.getAdapter().getItemList().size());
        assertEquals(3240.0, amount(partners, indexOf(partners, "partner_name", "ООО «Продукты у дома»")), 0.001);
        // ИП Петров: a sale of 1500 less a payment of 1000
        int petrov = indexOf(partners, "partner_name", "ИП Петров Пётр Сергеевич");
        assertEquals(500.0, amount(partners, petrov), 0.001);

        // The partner's records (those older than the storage days come as one balance) add up to its balance
        ContainerActivity partner = open(clickRow(list, partners, petrov));
        OrmGridFragment<OrmRawResult> records = grid(partner);
        double total = 0;
        // The records' amounts are summed row by row and must give the same 500 as the partner's
        // row in the list.
        for (int index = 0; index < records.getAdapter().getItemList().size(); index++) total += amount(records, index);
        assertEquals(500.0, total, 0.001);

        // Opens the first record of that partner.
        ContainerActivity record = open(clickRow(partner, records, 0));
        // The record screen fills its partner field after creation, so this waits until the text
        // is non-empty.
        SignedIn.idleUntil(() -> text(record, R.id.et_partner).length() > 0, 5000);
        assertEquals("ИП Петров Пётр Сергеевич", text(record, R.id.et_partner));
    }

    private static String text(ContainerActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // An empty string while the view is missing lets this serve as a wait condition.
        return view == null ? "" : view.getText().toString();
    }

    private static double amount(OrmGridFragment<OrmRawResult> grid, int row) {
        // The cell is read as a `Number`, so integer and floating-point column values both convert
        // to double.
        return ((Number) grid.getAdapter().getItemList().get(row).get("settlement_amount_converted")).doubleValue();
    }

    private static ContainerActivity open(Intent intent) {
        // Does not wait for data; callers pass the result to `grid`, which does.
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static OrmGridFragment<OrmRawResult> grid(ContainerActivity activity) throws Exception {
        OrmGridFragment<OrmRawResult> grid = (OrmGridFragment<OrmRawResult>) ((OrmFragment[]) activity.getValue("fragments"))[0];
        // Waits up to 20000 ms until the grid has an adapter with at least one row.
        SignedIn.idleUntil(() -> grid.getAdapter() != null && !grid.getAdapter().getItemList().isEmpty(), 20000);
        // A further 300 ms lets work still queued after the first rows finish before the list is
        // read.
        SignedIn.idleUntil(() -> false, 300);
        return grid;
    }

    private static int indexOf(OrmGridFragment<OrmRawResult> grid, String column, String value) {
        List<OrmRawResult> rows = grid.getAdapter().getItemList();
        // Calling `equals` on the searched value keeps null cells from throwing.
        for (int index = 0; index < rows.size(); index++) if (value.equals(rows.get(index).get(column))) return index;
        // Fails the test with the missing value in the message, instead of returning a position
        // that could not be used.
        throw new AssertionError("Нет строки " + value);
    }

    /** Taps the row on the screen and returns the screen it starts. */
    private static Intent clickRow(ContainerActivity activity, OrmGridFragment<OrmRawResult> grid, int position) throws Exception {
        RecyclerView recyclerView = grid.getCurrentPage().getPageView().getRecyclerView();
        // Waits up to 5000 ms for the row at that position to be bound before tapping it.
        SignedIn.idleUntil(() -> recyclerView.findViewHolderForAdapterPosition(position) != null, 5000);
        View row = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        SignedIn.idleUntil(() -> false, 300);
        // Takes the intent the tap started from the shadow's queue.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
