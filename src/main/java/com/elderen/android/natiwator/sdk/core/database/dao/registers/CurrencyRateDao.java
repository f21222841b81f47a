/*
 * Information register DAO for currency exchange rates. fetchCurrencyRates builds a grouped
 * subquery that picks, for each currency, the newest rate period before an optional cutoff. It
 * then joins that subquery back onto the rate table to load the full rows and returns them keyed
 * by currency. convertCurrencyRate uses such a map to rescale an amount between two currencies.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SubqueryJoinBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class CurrencyRateDao extends InformationRegisterDao<OrmCurrencyRate> {

    public CurrencyRateDao(Class<OrmCurrencyRate> dataClass) throws SQLException {
        super(dataClass);
    }

    public CurrencyRateDao(ConnectionSource connectionSource, Class<OrmCurrencyRate> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Varargs convenience that wraps the currencies in a list; a call with no currencies therefore
     * applies no currency filter.
     */
    public Map<OrmCurrency, OrmCurrencyRate> fetchCurrencyRates(DateTime period, OrmCurrency... currencys) throws SQLException {
        List<OrmCurrency> list = Arrays.asList(currencys);
        return fetchCurrencyRates(period, list);
    }

    public Map<OrmCurrency, OrmCurrencyRate> fetchCurrencyRates(DateTime period, List<OrmCurrency> currencys) throws SQLException {
        SubqueryJoinBuilder<OrmCurrencyRate, UUID> qb = SubqueryJoinBuilder.of(queryBuilder());
        Where<OrmCurrencyRate, UUID> where = qb.where();
        if (period != null) {
            where.lt("period", period);
        }
        if (currencys != null && !currencys.isEmpty()) {
            // and() is inserted only when the period condition is already on the clause stack, so
            // a call without a cutoff does not begin the where clause with a dangling and.
            if (WhereClauses.getClauseStackLevel(where) > 0) {
                where.and();
            }
            where.in("currency", currencys);
        }
        // The subquery selects the currency and MAX(period), aliased back to period, so the join
        // condition below can refer to grouped_currency_rate.period.
        qb.selectRaw("currency", String.format(Locale.getDefault(), "MAX(%s) AS %s",
                "period", "period"));
        qb.groupBy("currency");
        String aliasName = "grouped_currency_rate";
        qb.setJoinTableName(aliasName);

        qb.subquery();
        SubqueryJoinBuilder<OrmCurrencyRate, UUID> outerQb = SubqueryJoinBuilder.of(queryBuilder());
        if (currencys != null && !currencys.isEmpty()) {
            // The outer query repeats the currency filter, so only the requested currencies are
            // joined.
            outerQb.where().in("currency", currencys);
        }
        // join the latest rate per currency back onto the full rate rows
        outerQb.join("`currency_rate`.`currency` = `grouped_currency_rate`.`currency` AND `currency_rate`.`period` = `grouped_currency_rate`.`period`",
                qb, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);

        List<OrmCurrencyRate> queryList = outerQb.query();

        // If two rows of one currency share its latest period, the one that comes later in the
        // result takes the map slot.
        Map<OrmCurrency, OrmCurrencyRate> currencyRates = new HashMap<>();
        for (OrmCurrencyRate currencyRate : queryList) {
            currencyRates.put(currencyRate.getCurrency(), currencyRate);
        }
        return currencyRates;
    }

    /**
     * Converts value by multiplying it by the source rate and dividing by the target rate; for
     * example, 100 with source rate 2 and target rate 4 gives 100 × 2 / 4 = 50.
     */
    public OrmCurrencyNumber convertCurrencyRate(OrmCurrencyNumber value, Map<OrmCurrency, OrmCurrencyRate> currencyRates, OrmCurrency sourceCurrency, OrmCurrency targetCurrency) {
        if (currencyRates == null) {
            return value;
        }
        OrmCurrencyRate sourceCurrencyRate = currencyRates.get(sourceCurrency);
        OrmCurrencyRate targetCurrencyRate = currencyRates.get(targetCurrency);
        // The amount comes back unchanged when no map is given, when either currency has no rate,
        // when both rates refer to the same currency object, or when the two rates are equal.
        if (sourceCurrencyRate == null || targetCurrencyRate == null
                || sourceCurrencyRate.getCurrency() == targetCurrencyRate.getCurrency()
                || sourceCurrencyRate.getRate().compareTo(targetCurrencyRate.getRate()) == 0) {
            return value;
        }
        // A zero rate on either side returns zero instead of dividing.
        if (sourceCurrencyRate.getRate().compareTo(OrmCurrencyNumber.ZERO) == 0
                || targetCurrencyRate.getRate().compareTo(OrmCurrencyNumber.ZERO) == 0) {
            return OrmCurrencyNumber.ZERO;
        }
        return value.multiply(sourceCurrencyRate.getRate()).divide(targetCurrencyRate.getRate());
    }

    @Override
    public boolean isPeriodical() {
        return false;
    }

    @Override
    public boolean isSubordinate() {
        return false;
    }

}
