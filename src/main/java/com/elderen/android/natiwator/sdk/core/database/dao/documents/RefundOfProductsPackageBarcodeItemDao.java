/*
 * Gives database access to the package barcode lines of refund-of-products documents. Both
 * constructors pass OrmRefundOfProducts as the owning document class to DocumentItemDao. One of
 * them also takes an ORMLite connection source. The class adds no methods of its own beyond what
 * DocumentItemDao provides.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class RefundOfProductsPackageBarcodeItemDao
        extends DocumentItemDao<OrmRefundOfProducts, OrmRefundOfProducts.OrmPackageBarcodeItem> {

    public RefundOfProductsPackageBarcodeItemDao(Class<OrmRefundOfProducts.OrmPackageBarcodeItem> dataClass)
            throws java.sql.SQLException {
        super(OrmRefundOfProducts.class, dataClass);
    }

    public RefundOfProductsPackageBarcodeItemDao(ConnectionSource connectionSource, Class<OrmRefundOfProducts.OrmPackageBarcodeItem> dataClass)
            throws java.sql.SQLException {
        super(connectionSource, OrmRefundOfProducts.class, dataClass);
    }

} // end class
