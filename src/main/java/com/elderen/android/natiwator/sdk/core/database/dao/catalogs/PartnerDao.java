/*
 * Catalog DAO for OrmPartner that adds a predefined retail buyer key constant and two
 * constructors, which hand the entity class, with or without a ConnectionSource, to CatalogDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class PartnerDao extends CatalogDao<OrmPartner> {

    // section constants

    /**
     * PREDEFINED KEYS
     */
    public static final String PREDEFINED_RETAIL_BUYER = "RetailBuyer";

    // section constructors

    public PartnerDao(Class<OrmPartner> type) throws SQLException {
        super(type);
    }

    public PartnerDao(ConnectionSource connectionSource, Class<OrmPartner> type) throws SQLException {
        super(connectionSource, type);
    }

}
