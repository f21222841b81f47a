/*
 * Binds DocumentItemDao to OrmSaleOfProducts as the owner document and
 * OrmSaleOfProducts.OrmProductItem as the item type, with only two constructors.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class SaleOfProductsProductItemDao extends DocumentItemDao<OrmSaleOfProducts, OrmSaleOfProducts.OrmProductItem> {

    /**
     * The owner class is fixed here, so callers pass only the item class.
     */
    public SaleOfProductsProductItemDao(Class<OrmSaleOfProducts.OrmProductItem> clazz) throws SQLException {
        super(OrmSaleOfProducts.class, clazz);
    }

    /**
     * Same binding, with the given ORMLite connection source forwarded.
     */
    public SaleOfProductsProductItemDao(ConnectionSource connectionSource, Class<OrmSaleOfProducts.OrmProductItem> clazz) throws SQLException {
        super(connectionSource, OrmSaleOfProducts.class, clazz);
    }
}
