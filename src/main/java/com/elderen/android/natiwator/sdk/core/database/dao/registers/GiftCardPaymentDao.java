/*
 * Accumulation register DAO for OrmGiftCardPayment entries that only passes the model class, and
 * optionally a connection source, to AccumulationRegisterDao; every query and write comes from the
 * base class.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;

import java.sql.SQLException;

public class GiftCardPaymentDao extends AccumulationRegisterDao<OrmGiftCardPayment> {
    public GiftCardPaymentDao(Class<OrmGiftCardPayment> dataClass) throws SQLException {
        super(dataClass);
    }
    public GiftCardPaymentDao(ConnectionSource connectionSource, Class<OrmGiftCardPayment> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
