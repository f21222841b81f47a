/*
 * Picks one cash box for an organization and, optionally, a currency. It queries rows whose
 * owner_id equals the organization's id and adds a currency filter only when a currency is given.
 * It then sorts the rows so that a cash box supplied by the caller comes first. The result is the
 * head of that list, or null if the organization is null or no row matches.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.google.common.collect.ComparisonChain;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CashBoxDao extends CatalogDao<OrmCashBox> {

    public CashBoxDao(Class<OrmCashBox> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashBoxDao(ConnectionSource connectionSource, Class<OrmCashBox> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * A null organization returns null before any query runs. A null cashBox makes every pair tie
     * on both sort keys, so the result is simply the first row in query order.
     */
    public OrmCashBox fetchApplicableCashBox(OrmOrganization organization, OrmCurrency currency,
                                             final OrmCashBox cashBox) throws SQLException {
        if (organization == null)
            return null;

        QueryBuilder<OrmCashBox, UUID> queryBuilder = queryBuilder();
        Where<OrmCashBox, UUID> where = queryBuilder.where();
        where.eq("owner_id", organization.getId());

        // where.and() must come before the second eq so ORMLite joins the two clauses. Without a
        // currency the query is owner_id = ? alone, which matches any currency.
        if (currency != null) {
            where.and();
            where.eq("currency", currency);
        }

        List<OrmCashBox> cashBoxList = queryBuilder.query();
        // compareTrueFirst puts the row equal to cashBox before all others. Collections.sort is
        // stable, so tied rows keep their query order: if cashBox equals the third of rows A, B,
        // C, the order becomes C, A, B.
        Collections.sort(cashBoxList, (cb1, cb2) -> {
            OrmDecimal weight1 = OrmDecimal.ZERO, weight2 = OrmDecimal.ZERO;

            boolean isDefault1 = cb1 != null && cashBox != null && cb1.equals(cashBox);
            boolean isDefault2 = cb2 != null && cashBox != null && cb2.equals(cashBox);

            return ComparisonChain.start()
                    .compareTrueFirst(isDefault1, isDefault2)
                    .compare(weight1, weight2)
                    .result();
        });

        return cashBoxList.isEmpty() ? null : cashBoxList.get(0);
    }

}
