/*
 * Drives the income cash order form under Robolectric after `SignedIn.start()`. The first test
 * builds a new order with the current employee, a partner and an amount of 500. It opens the form
 * on that order, posts it from the menu and reads the row back from the database. The second test
 * runs under the Russian locale and checks that focusing and leaving the amount field keeps
 * 1234.5. Both tests share `open`, which puts the order in the extras under "object" and pauses
 * after setup, and `stored`, which looks a document up by id.
 */
package com.elderen.tradeagent.incomecashorders.incomecashorder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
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
import org.robolectric.annotation.Config;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An income cash order made on the device for a partner's payment is written and posted.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomeCashOrderActivityTest {

    /**
     * Kept in a field so `tearDown` can stop the server each test started.
     */
    private StubServer stub;

    @After
    public void tearDown() {
        // The null check covers a test that failed before `SignedIn.start()` returned.
        if (stub != null) stub.stop();
    }

    @Test
    public void cashOrderIsWrittenAndPosted() throws Exception {
        stub = SignedIn.start();
        ProjectHelper project = ProjectHelper.instance();
        IncomeCashOrderDao dao = project.getDao(OrmIncomeCashOrder.class);
        OrmIncomeCashOrder cashOrder = dao.newElement();
        // The responsible employee and the partner are set before the form opens, so the form
        // starts from a complete order.
        cashOrder.setResponsible(((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee());
        cashOrder.setPartner(((PartnerDao) project.getDao(OrmPartner.class)).queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000001")));
        cashOrder.setAmount(OrmCurrencyNumber.valueOf(500.0));

        IncomeCashOrderActivity activity = open(cashOrder);
        // Takes the order the form itself holds, so the later lookup uses the id of the document
        // the form edits.
        OrmIncomeCashOrder edited = activity.getValue("object");

        shadowOf(activity).clickMenuItem(R.id.action_make_posted);
        // Polls up to 5000 ms until a row with that id exists, since the assertions below read the
        // stored row, not the form.
        SignedIn.idleUntil(() -> stored(dao, edited) != null, 5000);

        OrmIncomeCashOrder stored = stored(dao, edited);
        // The expected name belongs to the partner stored under the id set on the order.
        assertTrue(stored.isPosted());
        assertEquals("ИП Петров Пётр Сергеевич", stored.getPartner().getName());
        assertEquals(500.0, stored.getAmount().doubleValue(), 0.001);
    }

    /** Focusing the amount field reads the grouped amount it shows back as the same amount. */
    @Test
    @Config(qualifiers = "ru-rRU")
    public void groupedAmountKeepsItsValueWhenItsFieldIsFocused() throws Exception {
        stub = SignedIn.start();
        ProjectHelper project = ProjectHelper.instance();
        OrmIncomeCashOrder cashOrder = ((IncomeCashOrderDao) project.getDao(OrmIncomeCashOrder.class)).newElement();
        cashOrder.setAmount(OrmCurrencyNumber.valueOf(1234.5));

        IncomeCashOrderActivity activity = open(cashOrder);
        EditText amount = activity.findViewById(R.id.et_amount);
        // In ru-RU, 1234.5 is grouped with a no-break space and uses a decimal comma: "1 234,50".
        // `startsWith` tolerates any text after the number, and the field's text is the failure
        // message.
        assertTrue(amount.getText().toString(), amount.getText().toString().startsWith("1\u00a0234,50"));

        // Gaining and then losing focus makes the field read its shown text back into the amount.
        // The short pause lets any queued work finish. A parse that mishandled the space or the
        // comma would change 1234.5.
        amount.requestFocus();
        amount.clearFocus();
        SignedIn.idleUntil(() -> false, 200);

        assertEquals(1234.5, ((OrmIncomeCashOrder) activity.getValue("object")).getAmount().doubleValue(), 0.001);
    }

    /** The form of the given cash order. */
    private static IncomeCashOrderActivity open(OrmIncomeCashOrder cashOrder) throws Exception {
        Bundle extras = new Bundle();
        // The order goes under "object", the same name the tests later read from the activity.
        BundleHelper.put(null, extras, "object", cashOrder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomeCashOrderActivity.class).putExtras(extras);
        // `setup()` takes the activity through create, start and resume, so its views exist on
        // return.
        IncomeCashOrderActivity activity = Robolectric.buildActivity(IncomeCashOrderActivity.class, intent).setup().get();
        // With a condition that is never true, this call just lets pending work run for its 1000
        // ms.
        SignedIn.idleUntil(() -> false, 1000);
        return activity;
    }

    /**
     * Returns null when no row has the id, which is how ORMLite's `queryForId` reports a miss.
     * That makes it usable as the wait condition above.
     */
    private static OrmIncomeCashOrder stored(com.j256.ormlite.dao.Dao<OrmIncomeCashOrder, UUID> dao, OrmIncomeCashOrder document) {
        try {
            return dao.queryForId(document.getId());
        } catch (java.sql.SQLException e) {
            // The checked `SQLException` is rethrown unchecked, so the lambda passed to
            // `idleUntil` need not handle it.
            throw new IllegalStateException(e);
        }
    }
}
