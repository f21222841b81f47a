/*
 * Catalog DAO for OrmOrganization that adds one predefined key constant and two constructors,
 * which pass the entity class, with or without a ConnectionSource, straight to CatalogDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class OrganizationDao extends CatalogDao<OrmOrganization> {

    /**
     * PREDEFINED KEYS
     */
    public static final String PREDEFINED_DEFAULT_ORGANIZATION = "DefaultOrganization";

    public OrganizationDao(Class<OrmOrganization> type) throws SQLException {
        super(type);
    }

    public OrganizationDao(ConnectionSource connectionSource, Class<OrmOrganization> type) throws SQLException {
        super(connectionSource, type);
    }

}
