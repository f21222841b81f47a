/*
 * Chooses one cash register for an organization. Warehouse and currency filters are added only
 * when those arguments are non-null, so a null one matches any value. The matching rows are sorted
 * so a caller-supplied default register comes first, and the head of the list is returned, or
 * null.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.google.common.collect.ComparisonChain;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CashRegisterDao extends CatalogDao<OrmCashRegister> {

    public CashRegisterDao(Class<OrmCashRegister> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashRegisterDao(ConnectionSource connectionSource, Class<OrmCashRegister> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * A null organization returns null with no query. With a null warehouse and a given currency,
     * the filter becomes organization = ? AND currency = ?. With both null, it filters on
     * organization only.
     */
    public OrmCashRegister fetchApplicableCashRegister(OrmOrganization organization, OrmWarehouse warehouse,
                                                       OrmCurrency currency, final OrmCashRegister defaultCashRegister) throws SQLException {
        if (organization == null)
            return null;

        QueryBuilder<OrmCashRegister, UUID> queryBuilder = queryBuilder();
        Where<OrmCashRegister, UUID> where = queryBuilder.where();
        where.eq("organization", organization);

        // Each optional filter calls where.and() before its eq, so the clauses chain correctly
        // whether one, both or neither is present.
        if (warehouse != null) {
            where.and();
            where.eq("warehouse", warehouse);
        }

        if (currency != null) {
            where.and();
            where.eq("currency", currency);
        }

        List<OrmCashRegister> cashRegisterList = queryBuilder.query();
        // The default register, matched with equals, sorts first through compareTrueFirst. The
        // stable sort keeps query order for the rest, and for all rows if the default is null or
        // absent from the list.
        Collections.sort(cashRegisterList, (cb1, cb2) -> {
            OrmDecimal weight1 = OrmDecimal.ZERO, weight2 = OrmDecimal.ZERO;

            boolean isDefault1 = cb1 != null && defaultCashRegister != null && cb1.equals(defaultCashRegister);
            boolean isDefault2 = cb2 != null && defaultCashRegister != null && cb2.equals(defaultCashRegister);

            return ComparisonChain.start()
                    .compareTrueFirst(isDefault1, isDefault2)
                    .compare(weight1, weight2)
                    .result();
        });

        // An empty result returns null instead of throwing on get(0).
        return cashRegisterList.isEmpty() ? null : cashRegisterList.get(0);
    }

}
