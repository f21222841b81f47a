/*
 * Accumulation register DAO for OrmBonusPoint entries; both constructors pass straight through to
 * AccumulationRegisterDao, one with an explicit connection source and one without, and no
 * behaviour is added.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;

import java.sql.SQLException;

public class BonusPointDao extends AccumulationRegisterDao<OrmBonusPoint> {
    public BonusPointDao(Class<OrmBonusPoint> dataClass) throws SQLException {
        super(dataClass);
    }

    public BonusPointDao(ConnectionSource connectionSource, Class<OrmBonusPoint> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
