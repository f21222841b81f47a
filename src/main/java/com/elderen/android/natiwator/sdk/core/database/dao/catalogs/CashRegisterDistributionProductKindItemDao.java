/*
 * Accesses product kind item rows owned by a cash register distribution, built on ObjectItemDao
 * with OrmCashRegisterDistribution fixed as the owner class. Callers supply only the item class,
 * optionally with a ConnectionSource.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.sdk.core.database.dao.core.ObjectItemDao;

import java.sql.SQLException;

public class CashRegisterDistributionProductKindItemDao extends ObjectItemDao<OrmCashRegisterDistribution, OrmCashRegisterDistribution.OrmProductKindItem> {

    /**
     * The owner class is hard-coded as OrmCashRegisterDistribution, so the single class argument
     * names only the item type passed through to ObjectItemDao.
     */
    public CashRegisterDistributionProductKindItemDao(Class<OrmCashRegisterDistribution.OrmProductKindItem> itemClass) throws SQLException {
        super(OrmCashRegisterDistribution.class, itemClass);
    }

    public CashRegisterDistributionProductKindItemDao(ConnectionSource connectionSource, Class<OrmCashRegisterDistribution.OrmProductKindItem> itemClass) throws SQLException {
        super(connectionSource, OrmCashRegisterDistribution.class, itemClass);
    }

    @Override
    public OrmCashRegisterDistribution.OrmProductKindItem copy(OrmCashRegisterDistribution ownerObject, OrmCashRegisterDistribution.OrmProductKindItem originalObject)
            throws Exception {
        return null;
    }

}
