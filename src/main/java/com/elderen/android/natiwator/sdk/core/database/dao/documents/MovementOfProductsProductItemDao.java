/*
 * Data access object for product lines of product movements. Both constructors bind
 * OrmMovementOfProducts as the parent document class for OrmProductItem rows, and the second
 * constructor also takes an explicit ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class MovementOfProductsProductItemDao extends DocumentItemDao<OrmMovementOfProducts, OrmMovementOfProducts.OrmProductItem> {
    public MovementOfProductsProductItemDao(Class<OrmMovementOfProducts.OrmProductItem> dataClass) throws SQLException {
        super(OrmMovementOfProducts.class, dataClass);
    }

    public MovementOfProductsProductItemDao(ConnectionSource connectionSource, Class<OrmMovementOfProducts.OrmProductItem> dataClass) throws SQLException {
        super(connectionSource, OrmMovementOfProducts.class, dataClass);
    }
}
