package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

/**
 * DAO for product lines of a price-setting document. It fixes OrmSettingPricesOfProducts as the
 * owner, so callers pass only the item class.
 */
public class SettingPricesOfProductsProductItemDao extends DocumentItemDao<OrmSettingPricesOfProducts, OrmSettingPricesOfProducts.OrmProductItem> {

    public SettingPricesOfProductsProductItemDao(Class<OrmSettingPricesOfProducts.OrmProductItem> clazz) throws SQLException {
        super(OrmSettingPricesOfProducts.class, clazz);
    }

    public SettingPricesOfProductsProductItemDao(ConnectionSource connectionSource, Class<OrmSettingPricesOfProducts.OrmProductItem> clazz) throws SQLException {
        super(connectionSource, OrmSettingPricesOfProducts.class, clazz);
    }
}
