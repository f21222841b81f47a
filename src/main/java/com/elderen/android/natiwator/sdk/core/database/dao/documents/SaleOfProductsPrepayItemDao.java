/*
 * Binds DocumentItemDao to OrmSaleOfProducts as the owner document and
 * OrmSaleOfProducts.OrmPrepayItem as the item type, with only two constructors.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class SaleOfProductsPrepayItemDao extends DocumentItemDao<OrmSaleOfProducts, OrmSaleOfProducts.OrmPrepayItem> {

    /**
     * The owner class is fixed here, so callers pass only the item class.
     */
    public SaleOfProductsPrepayItemDao(Class<OrmSaleOfProducts.OrmPrepayItem> clazz) throws SQLException {
        super(OrmSaleOfProducts.class, clazz);
    }

    /**
     * Same binding, with the given ORMLite connection source forwarded.
     */
    public SaleOfProductsPrepayItemDao(ConnectionSource connectionSource, Class<OrmSaleOfProducts.OrmPrepayItem> clazz) throws SQLException {
        super(connectionSource, OrmSaleOfProducts.class, clazz);
    }
}
