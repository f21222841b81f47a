/*
 * Gives the tenant-server catalog a data accessor with no behaviour beyond the inherited catalog
 * accessor. Both constructors hand the entity class, and optionally a connection source, directly
 * to the base class.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantServer;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

/**
 * Tenant servers accessor
 */
public class TenantServerDao extends CatalogDao<OrmTenantServer> {

    public TenantServerDao(Class<OrmTenantServer> clazz) throws SQLException {
        super(clazz);
    }

    public TenantServerDao(ConnectionSource connectionSource, Class<OrmTenantServer> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
