/*
 * Data access for recount document lines: each constructor passes OrmRecountOfProducts as the
 * owner class to DocumentItemDao with the line class, and the second one also binds the given
 * ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class RecountOfProductsProductItemDao extends DocumentItemDao<OrmRecountOfProducts, OrmRecountOfProducts.OrmProductItem> {
    public RecountOfProductsProductItemDao(
            Class<OrmRecountOfProducts.OrmProductItem> aDataClass)
            throws SQLException {
        super(OrmRecountOfProducts.class, aDataClass);
    }

    public RecountOfProductsProductItemDao(ConnectionSource aConnectionSource,
                                              Class<OrmRecountOfProducts.OrmProductItem> aDataClass)
            throws SQLException {
        super(aConnectionSource, OrmRecountOfProducts.class, aDataClass);
    }
}
