/*
 * Accumulation register DAO for OrmGiftCardValue entries, built with or without an explicit
 * connection source; it declares no queries or overrides, so all behaviour is inherited from
 * AccumulationRegisterDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;

import java.sql.SQLException;

public class GiftCardValueDao extends AccumulationRegisterDao<OrmGiftCardValue> {
    public GiftCardValueDao(Class<OrmGiftCardValue> dataClass) throws SQLException {
        super(dataClass);
    }
    public GiftCardValueDao(ConnectionSource connectionSource, Class<OrmGiftCardValue> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
