package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBOperatorGt;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The date format of the server exchange: the sync's "updatedAt > last sync" filter and the dates
 * the converters read from the server's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticHelperTest {

    private static final DateTime LOCAL = new DateTime(2024, 3, 5, 14, 7, 9, 123, DateTimeZone.forOffsetHours(3));

    @Test
    public void syncFilterSendsUtcWithMilliseconds() {
        // The Gson the controllers build for their filters
        Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(DateTime.class, new DateTimeTypeAdapter().nullSafe()).create();
        LBFilter filter = new LBFilter();
        filter.getWhere().put("updatedAt", new LBOperatorGt(LOCAL));

        assertEquals("{\"where\":{\"updatedAt\":{\"gt\":\"2024-03-05T11:07:09.123Z\"}}}", gson.toJson(filter));
    }

    @Test
    public void convertersReadIsoDatesWithOrWithoutMillisecondsAndZone() {
        JsonObject reply = new JsonObject();
        reply.addProperty("utc", "2024-03-05T11:07:09.123Z");
        reply.addProperty("offset", "2024-03-05T14:07:09.123+03:00");
        reply.addProperty("noZone", "2024-03-05T11:07:09");
        reply.addProperty("empty", "");

        assertEquals(LOCAL.getMillis(), ConverterHelper.deserializeDateTime(null, reply, "utc").getMillis());
        assertEquals(LOCAL.getMillis(), ConverterHelper.deserializeDateTime(null, reply, "offset").getMillis());
        // A date without a zone is taken as UTC, as the server writes it
        assertEquals(LOCAL.withMillisOfSecond(0).getMillis(), ConverterHelper.deserializeDateTime(null, reply, "noZone").getMillis());
        assertNull(ConverterHelper.deserializeDateTime(null, reply, "empty"));
    }
}
