/*
 * Catalog DAO for OrmPaymentOption that adds nothing beyond two constructors, which pass the
 * entity class, with or without a ConnectionSource, to CatalogDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

/**
 * Holds no custom queries; every operation comes from CatalogDao.
 */
public class PaymentOptionDao extends CatalogDao<OrmPaymentOption> {

    // section constructors

    public PaymentOptionDao(Class<OrmPaymentOption> type) throws SQLException {
        super(type);
    }

    public PaymentOptionDao(ConnectionSource connectionSource, Class<OrmPaymentOption> type) throws SQLException {
        super(connectionSource, type);
    }

}
