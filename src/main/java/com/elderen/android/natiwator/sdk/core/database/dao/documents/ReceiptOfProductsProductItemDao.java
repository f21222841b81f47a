/*
 * Data access for the product lines of receipt documents: both constructors pass
 * OrmReceiptOfProducts as the owner class to DocumentItemDao with the line class, and the second
 * one binds an explicit ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class ReceiptOfProductsProductItemDao extends DocumentItemDao<OrmReceiptOfProducts, OrmReceiptOfProducts.OrmProductItem> {
    public ReceiptOfProductsProductItemDao(
            Class<OrmReceiptOfProducts.OrmProductItem> aDataClass)
            throws SQLException {
        super(OrmReceiptOfProducts.class, aDataClass);
    }

    public ReceiptOfProductsProductItemDao(ConnectionSource aConnectionSource,
                                           Class<OrmReceiptOfProducts.OrmProductItem> aDataClass)
            throws SQLException {
        super(aConnectionSource, OrmReceiptOfProducts.class, aDataClass);
    }
}
