/*
 * Gives access to cash register distribution rows only through the inherited CatalogDao
 * operations. The two constructors differ only in whether a ConnectionSource is passed to the
 * superclass.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class CashRegisterDistributionDao extends CatalogDao<OrmCashRegisterDistribution> {

    public CashRegisterDistributionDao(Class<OrmCashRegisterDistribution> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashRegisterDistributionDao(ConnectionSource connectionSource, Class<OrmCashRegisterDistribution> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
