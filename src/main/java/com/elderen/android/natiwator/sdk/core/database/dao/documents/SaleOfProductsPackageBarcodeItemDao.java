/*
 * Binds DocumentItemDao to OrmSaleOfProducts as the owner document and
 * OrmSaleOfProducts.OrmPackageBarcodeItem as the item type, adding nothing beyond the two
 * constructors.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class SaleOfProductsPackageBarcodeItemDao extends DocumentItemDao<OrmSaleOfProducts, OrmSaleOfProducts.OrmPackageBarcodeItem> {

    /**
     * The owner class is fixed here, so callers pass only the item class.
     */
    public SaleOfProductsPackageBarcodeItemDao(Class<OrmSaleOfProducts.OrmPackageBarcodeItem> clazz) throws SQLException {
        super(OrmSaleOfProducts.class, clazz);
    }

    /**
     * Same binding, with the given ORMLite connection source forwarded.
     */
    public SaleOfProductsPackageBarcodeItemDao(ConnectionSource connectionSource, Class<OrmSaleOfProducts.OrmPackageBarcodeItem> clazz) throws SQLException {
        super(connectionSource, OrmSaleOfProducts.class, clazz);
    }
}
