/*
 * Creates customer orders with chosen creation times through the DAO, opens
 * CustomerOrderListFragment in a ContainerActivity and compares the sequence numbers its adapter
 * holds with those expected. The filter state lives in static settings on
 * CustomerOrderListFragment. Each test sets them before opening the list, so values left by
 * earlier runs do not narrow it. The first test drives the filter dialog and its date pickers,
 * found by fragment tag. The second relies on the Month period alone.
 */
package com.elderen.tradeagent.customerorder.customerorderlist;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filter of the customer order list: a period whose bounds are picked in the date-time picker
 * leaves only the orders created within it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerOrderListPeriodFilterTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void periodPickedInThePickerFiltersTheList() throws Exception {
        stub = SignedIn.start();
        // A known start: period Today, no bounds and an empty sync-state set. The switch to Period
        // below then shows up as a change.
        CustomerOrderListFragment.FilterPeriod.set(OrmPeriod.Today);
        CustomerOrderListFragment.FilterPeriodFrom.set(null);
        CustomerOrderListFragment.FilterPeriodTo.set(null);
        CustomerOrderListFragment.FilterSyncState.set(new HashSet<>());
        // Orders on 3, 10 and 20 March. The period picked below runs from 5 to 15 March, so only
        // the one on the 10th remains.
        order(new DateTime(2025, 3, 3, 10, 0));
        String inside = order(new DateTime(2025, 3, 10, 10, 0));
        order(new DateTime(2025, 3, 20, 10, 0));

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", CustomerOrderListFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        CustomerOrderListFragment list = (CustomerOrderListFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];
        SignedIn.idleUntil(() -> list.getAdapter() != null && list.isResumed(), 10000);

        shadowOf(activity).clickMenuItem(R.id.menu_action_filter);
        // The filter dialog is a child fragment of the list, found by its tag.
        SignedIn.idleUntil(() -> dialog(list, "$fragment:dialog") != null, 10000);
        Fragment filter = dialog(list, "$fragment:dialog");
        OrmSpinnerView<OrmPeriod> spPeriod = filter.getView().findViewById(R.id.sp_period);
        SignedIn.idleUntil(() -> spPeriod.getAdapter() != null, 10000);
        // Selects the position whose item is Period, taking the value from the adapter rather than
        // a fixed index.
        for (int position = 0; position < spPeriod.getAdapter().getCount(); position++) {
            if (OrmPeriod.Period.equals(spPeriod.getAdapter().getItem(position))) spPeriod.setSelection(position);
        }
        // The spinner's choice reaches FilterPeriod asynchronously. The wait makes sure it has
        // landed before any dates are picked.
        SignedIn.idleUntil(() -> OrmPeriod.Period.equals(CustomerOrderListFragment.FilterPeriod.get()), 10000);

        pick(filter, R.id.et_period_from, "dialog_datetime_picker_period_from", 2025, 3, 5);
        pick(filter, R.id.et_period_to, "dialog_datetime_picker_period_to", 2025, 3, 15);
        // A picked day becomes whole-day bounds: 5 March starts at 00:00:00.000 and 15 March ends
        // at 23:59:59.999.
        assertEquals(new DateTime(2025, 3, 5, 0, 0).getMillis(), CustomerOrderListFragment.FilterPeriodFrom.get().getMillis());
        assertEquals(new DateTime(2025, 3, 15, 23, 59, 59, 999).getMillis(), CustomerOrderListFragment.FilterPeriodTo.get().getMillis());

        // Filtering reloads the list asynchronously. The wait ends when a single order is left.
        SignedIn.idleUntil(() -> shown(list).size() == 1, 10000);
        assertEquals(Collections.singletonList(inside), shown(list));
    }

    @Test
    public void monthListsAnOrderOfItsLastEvening() throws Exception {
        stub = SignedIn.start();
        CustomerOrderListFragment.FilterPeriod.set(OrmPeriod.Month);
        CustomerOrderListFragment.FilterSyncState.set(new HashSet<>());
        // Created at 23:59 on the current month's last day. The Month period must reach the end of
        // that day for this order to be listed.
        String late = order(DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 0, 0));

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", CustomerOrderListFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        CustomerOrderListFragment list = (CustomerOrderListFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];
        SignedIn.idleUntil(() -> list.getAdapter() != null && shown(list).size() == 1, 10000);
        assertEquals(Collections.singletonList(late), shown(list));
    }

    /** Clicks the date field, sets the day in the picker that opens, and presses its OK button. */
    private static void pick(Fragment filter, int fieldId, String pickerTag, int year, int month, int day) throws Exception {
        filter.getView().findViewById(fieldId).performClick();
        // Each date field opens its picker as a child DialogFragment of the filter dialog. The
        // wait also requires that fragment's Dialog to exist.
        SignedIn.idleUntil(() -> dialog(filter, pickerTag) != null && ((DialogFragment) dialog(filter, pickerTag)).getDialog() != null, 10000);
        Dialog picker = ((DialogFragment) dialog(filter, pickerTag)).getDialog();
        DatePicker datePicker = AppRunner.find(picker.getWindow().getDecorView(), DatePicker.class);
        assertNotNull(datePicker);
        // DatePicker months are zero-based, so March, passed as 3, is set as 2.
        datePicker.updateDate(year, month - 1, day);
        ((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the picker has closed after its OK button was pressed.
        SignedIn.idleUntil(() -> !picker.isShowing(), 10000);
    }

    private static Fragment dialog(Fragment parent, String tag) {
        // Looks only in the parent's child fragment manager, so dialogs held by other fragment
        // managers are not found.
        return parent.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static List<String> shown(CustomerOrderListFragment list) {
        List<String> numbers = new ArrayList<>();
        // Adapter order is kept, so the result compares with the expected numbers in the order the
        // list holds them.
        for (OrmCustomerOrder order : list.getAdapter().getItemList()) numbers.add(order.getSequenceNumber());
        return numbers;
    }

    private static String order(DateTime createdAt) throws Exception {
        ProjectHelper project = ProjectHelper.instance();
        // Built with the constructor and stored by create, with only the creation time, the first
        // partner and the first currency set.
        OrmCustomerOrder order = new OrmCustomerOrder();
        order.setCreatedAt(createdAt);
        order.setPartner((OrmPartner) project.getDao(OrmPartner.class).queryForAll().get(0));
        order.setCurrency((OrmCurrency) project.getDao(OrmCurrency.class).queryForAll().get(0));
        ((DocumentDao<OrmCustomerOrder>) project.getDao(OrmCustomerOrder.class)).create(order);
        // Read after create. This is the number the tests look for in the list.
        return order.getSequenceNumber();
    }
}
