package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * A value that is missing shows the "unavailable" text, not "null".
 */
@RunWith(RobolectricTestRunner.class)
public class StringHelperTest {

    @Test
    public void documentTitleWithoutDateShowsUnavailable() {
        OrmCustomerOrder order = new OrmCustomerOrder();
        order.setId(UUID.randomUUID());
        order.setSequenceNumber("00005");

        assertEquals(order.getCanonicalName() + " № 00005 от —", order.toString());
    }
}
