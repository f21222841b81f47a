/*
 * Gives the tenant-client catalog a data accessor that adds nothing to the inherited catalog
 * behaviour. Its two constructors pass the entity class, and optionally a connection source,
 * straight to the base catalog accessor.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

/**
 * Tenant clients accessor
 */
public class TenantClientDao extends CatalogDao<OrmTenantClient> {

    public TenantClientDao(Class<OrmTenantClient> clazz) throws SQLException {
        super(clazz);
    }

    public TenantClientDao(ConnectionSource connectionSource, Class<OrmTenantClient> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
