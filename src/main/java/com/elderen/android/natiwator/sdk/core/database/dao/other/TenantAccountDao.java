/*
 * Typed catalog DAO for OrmTenantAccount rows; it only forwards the connection source and model
 * class to CatalogDao and adds no queries of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class TenantAccountDao extends CatalogDao<OrmTenantAccount> {

    public TenantAccountDao(ConnectionSource connectionSource, Class<OrmTenantAccount> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
