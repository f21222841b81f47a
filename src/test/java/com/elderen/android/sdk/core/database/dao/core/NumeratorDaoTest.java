/*
 * Checks how documents take sequence numbers from numerators. setUp logs in to the demo account on
 * a stub server. Each test then creates a numerator with priority -1 for documents, exercises it
 * and deletes what it created in finally, so the account's own numerator stays the one in force
 * afterwards. run drives the sync service by hand. Robolectric records the service intents the app
 * starts without running them, so run builds and starts each one itself until the request reports
 * a final code.
 */
package com.elderen.android.sdk.core.database.dao.core;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.commands.TenantLoginCommand;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.models.enums.OrmNumeratorNumberType;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new document gets its sequence number from the account's numerator when it is first written.
 */
@RunWith(RobolectricTestRunner.class)
public class NumeratorDaoTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.startForTests(URI.create(app.getString(R.string.tenant_url)).getPort());
        // A final result code of 0 is required for the login to count as done.
        assertEquals(0, run(SyncService.instance().performCommand(new TenantLoginCommand("demo@info", "<DEMO_PASSWORD>"))));
    }

    @Test
    public void numberNumeratorCountsDocumentsOneByOne() throws Exception {
        // A Number numerator with length 6 gives plain digits.
        OrmNumerator numerator = numerator(OrmNumeratorNumberType.Number, 6);
        OrmCustomerOrder first = new OrmCustomerOrder();
        OrmCustomerOrder second = new OrmCustomerOrder();
        try {
            orders().create(first);
            orders().create(second);

            // The number is the sequence value alone, counting on from the highest number in use
            assertTrue(first.getSequenceNumber(), first.getSequenceNumber().matches("[0-9]+"));
            // For example, if first gets "17", second must get "18": the sequence counts up by one
            // per document.
            assertEquals(String.valueOf(Long.parseLong(first.getSequenceNumber()) + 1), second.getSequenceNumber());
        } finally {
            orders().delete(Arrays.asList(first, second));
            numerators().delete(numerator);
        }
    }

    @Test
    public void numberLongerThanTheNumeratorAllowsIsRefused() throws Exception {
        // The String type with prefix "ЗК-" already uses the 3 allowed characters, so any digits
        // added make the code too long.
        OrmNumerator numerator = numerator(OrmNumeratorNumberType.String, 3);
        numerator.setNumberPrefix("ЗК-");
        try {
            // nextNumber is called directly, so no order is written and only the length check is
            // reached.
            numerators().nextNumber(numerator, new OrmCustomerOrder());
            fail("a number longer than 3 was given");
        } catch (RuntimeException e) {
            // The message must name the generated code, the numerator's name and the allowed
            // length of 3.
            assertTrue(e.getMessage(), e.getMessage().matches("Длина кода 'ЗК-[0-9]+' нумератора 'Тест' превышает допустимую длину 3 кода"));
        } finally {
            numerators().delete(numerator);
        }
    }

    @Test
    public void numeratorListingTheOrderAmongOtherModelsNumbersIt() throws Exception {
        OrmNumerator numerator = numerator(OrmNumeratorNumberType.Number, 6);
        // The order's model is listed second, after another model, and update stores the new list
        // before the order is written.
        numerator.setModelList(new String[]{"OrmSaleOfProducts", "OrmCustomerOrder"});
        numerators().update(numerator);
        OrmCustomerOrder order = new OrmCustomerOrder();
        try {
            // Creating the order is what assigns its number, and the numerator chosen is kept in
            // its hook context.
            orders().create(order);

            // The model list is not sorted, and the order still takes this numerator
            assertEquals(numerator.getId(), order.getHookContext().getNumerator().getId());
        } finally {
            orders().delete(order);
            numerators().delete(numerator);
        }
    }

    /** A numerator for every document, tried before the account's own (lowest priority first). */
    private static OrmNumerator numerator(OrmNumeratorNumberType type, int length) throws Exception {
        // Helper shared by all three tests. It creates and stores a numerator that covers
        // documents with the given type and length.
        OrmNumerator numerator = new OrmNumerator();
        numerator.setName("Тест");
        // Priority -1 is lower than the account's own numerator, so this one is tried first.
        numerator.setPriority(OrmDecimal.valueOf(Integer.valueOf(-1)));
        numerator.setNumberType(type);
        numerator.setModelList(new String[]{"OrmDocument"});
        numerator.setNumberLength(OrmDecimal.valueOf(Integer.valueOf(length)));
        numerators().create(numerator);
        return numerator;
    }

    /**
     * getDao is generic, so the declared return type decides the DAO class the caller gets.
     */
    private static NumeratorDao numerators() throws Exception {
        return ProjectHelper.instance().getDao(OrmNumerator.class);
    }

    private static DocumentDao<OrmCustomerOrder> orders() throws Exception {
        return ProjectHelper.instance().getDao(OrmCustomerOrder.class);
    }

    /** Starts the services the request started, waits for its final result and returns its code. */
    private static int run(int requestId) throws Exception {
        // -1 means no final result yet, so the loop keeps going. The one-element array lets the
        // lambda write the result.
        final int[] result = {-1};
        SyncServiceCallbackListener listener = (id, intent, resultCode, data) -> {
            // Callbacks for other requests are ignored, and code 2 is skipped as an intermediate
            // report.
            if (id == requestId && resultCode != 2) result[0] = resultCode;
        };
        SyncService.instance().addListener(listener);
        try {
            Application app = RuntimeEnvironment.getApplication();
            long end = System.currentTimeMillis() + 60000;
            while (result[0] < 0 && System.currentTimeMillis() < end) {
                // Each started service intent is taken off the shadow's queue and run by building
                // the executor service with that intent.
                Intent started = shadowOf(app).getNextStartedService();
                if (started != null) {
                    Robolectric.buildService(SyncServiceExecutor.class, started).create().startCommand(0, requestId);
                }
                // Idling the main looper delivers the callbacks posted to the main thread,
                // including the listener's result.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // The listener is removed even on failure, so it does not stay registered on the
            // shared SyncService.
            SyncService.instance().removeListener(listener);
        }
        // Returns -1 if no final result arrived within 60 s.
        return result[0];
    }
}
