/*
 * Binds DocumentItemDao to OrmWriteOffOfProducts as the owner document and
 * OrmWriteOffOfProducts.OrmProductItem as the item type, with only two constructors.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class WriteOffOfProductsProductItemDao extends DocumentItemDao<OrmWriteOffOfProducts, OrmWriteOffOfProducts.OrmProductItem> {

    /**
     * The owner class is fixed here, so callers pass only the item class.
     */
    public WriteOffOfProductsProductItemDao(Class<OrmWriteOffOfProducts.OrmProductItem> clazz) throws SQLException {
        super(OrmWriteOffOfProducts.class, clazz);
    }

    /**
     * Same binding, with the given ORMLite connection source forwarded.
     */
    public WriteOffOfProductsProductItemDao(ConnectionSource connectionSource, Class<OrmWriteOffOfProducts.OrmProductItem> clazz) throws SQLException {
        super(connectionSource, OrmWriteOffOfProducts.class, clazz);
    }
}
