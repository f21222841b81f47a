/*
 * Accumulation register DAO for cash held in the cash register, declaring cash orders, checks and
 * sales reports as its owner document types. It adds a running-balance query and answers false to
 * clearOnSync.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

import java.sql.SQLException;
import java.util.UUID;

@ModelConfig(owners = {
        OrmCashRegisterCashOrder.class,
        OrmCheck.class,
        OrmSalesReport.class
})
public class CashRegisterCashDao extends AccumulationRegisterDao<OrmCashRegisterCash> {

    public CashRegisterCashDao(Class<OrmCashRegisterCash> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashRegisterCashDao(ConnectionSource connectionSource, Class<OrmCashRegisterCash> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public OrmCurrencyNumber getAmountRemain() throws SQLException {
        QueryBuilder<OrmCashRegisterCash, UUID> qb = queryBuilder();
        // SQLite's total() sums the converted amount of every row and yields 0.0 rather than NULL
        // when the table is empty, so the single result row carries a parseable number.
        qb.selectRaw("total(amount_converted)");
        GenericRawResults<String[]> queryRaw = queryRaw(qb.prepareStatementString());
        String[] values = queryRaw.getResults().get(0);
        return OrmCurrencyNumber.valueOf(values[0]);
    }

    // Reports false for clearOnSync; the balance read by getAmountRemain is computed from whatever
    // rows this table still holds.
    @Override
    public boolean clearOnSync() {
        return false;
    }
}
