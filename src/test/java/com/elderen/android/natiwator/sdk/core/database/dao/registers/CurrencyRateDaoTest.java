/*
 * Checks how fetchCurrencyRates chooses one rate per requested currency when several rates lie on
 * either side of the given day. The test signs in so the account database already holds a
 * currency, then adds a second currency. It writes four rates through the rate helper and reads
 * them back as a map keyed by currency. A currency with no earlier rate is missing from the map
 * rather than mapped to null.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CurrencyDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.tradeagent.SignedIn;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rate of a document's date: the latest rate of each currency before that date (the grouped subquery join). */
@RunWith(RobolectricTestRunner.class)
public class CurrencyRateDaoTest {

    @Test
    public void latestRateBeforeThePeriodPerCurrency() throws Exception {
        // Only the account database that signing in leaves behind is used here, so the stub server
        // it returns is stopped at once.
        SignedIn.start().stop();
        CurrencyDao currencyDao = ProjectHelper.instance().getDao(OrmCurrency.class);
        CurrencyRateDao dao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
        // The first stored currency stands in for the local one, and its single rate is 1.
        OrmCurrency rub = currencyDao.queryForAll().get(0);
        OrmCurrency usd = new OrmCurrency();
        usd.setId(UUID.randomUUID());
        currencyDao.create(usd);
        DateTime day = new DateTime(2026, 3, 10, 0, 0);
        // USD has rates 5 days and 1 day before the day and 1 day after it, so 90 (one day before)
        // is the expected pick. The 100 must be skipped because it lies after the day.
        rate(dao, usd, day.minusDays(5), 80);
        rate(dao, usd, day.minusDays(1), 90);
        rate(dao, usd, day.plusDays(1), 100);
        rate(dao, rub, day.minusDays(3), 1);

        // Both currencies go in as varargs, and the map holds one entry per currency that has a
        // rate before the day.
        Map<OrmCurrency, OrmCurrencyRate> rates = dao.fetchCurrencyRates(day, usd, rub);
        assertEquals(2, rates.size());
        assertEquals(0, rates.get(usd).getRate().compareTo(OrmCurrencyNumber.valueOf(90)));
        assertEquals(0, rates.get(rub).getRate().compareTo(OrmCurrencyNumber.ONE));
        // before every rate of a currency there is none
        assertFalse(dao.fetchCurrencyRates(day.minusDays(4), usd, rub).containsKey(rub));
    }

    /**
     * Writes one rate row with a fresh random id, turning the int value into the register's number
     * type.
     */
    private static void rate(CurrencyRateDao dao, OrmCurrency currency, DateTime period, int value) throws Exception {
        OrmCurrencyRate rate = new OrmCurrencyRate();
        rate.setId(UUID.randomUUID());
        rate.setPeriod(period);
        rate.setCurrency(currency);
        rate.setRate(OrmCurrencyNumber.valueOf(value));
        dao.create(rate);
    }
}
