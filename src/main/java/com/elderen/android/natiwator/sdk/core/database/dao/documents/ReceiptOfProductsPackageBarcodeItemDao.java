/*
 * Data access for the package barcode lines of receipt documents. Both constructors hand
 * DocumentItemDao the owner class OrmReceiptOfProducts and the line class OrmPackageBarcodeItem;
 * the second one also binds a given ORMLite connection source. All behaviour comes from
 * DocumentItemDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class ReceiptOfProductsPackageBarcodeItemDao extends DocumentItemDao<OrmReceiptOfProducts, OrmReceiptOfProducts.OrmPackageBarcodeItem> {
    public ReceiptOfProductsPackageBarcodeItemDao(
            Class<OrmReceiptOfProducts.OrmPackageBarcodeItem> aDataClass)
            throws SQLException {
        super(OrmReceiptOfProducts.class, aDataClass);
    }

    public ReceiptOfProductsPackageBarcodeItemDao(ConnectionSource aConnectionSource,
                                                  Class<OrmReceiptOfProducts.OrmPackageBarcodeItem> aDataClass)
            throws SQLException {
        super(aConnectionSource, OrmReceiptOfProducts.class, aDataClass);
    }
}
