/*
 * Gives database access to the gift card lines of refund-of-products documents. Both constructors
 * name OrmRefundOfProducts as the owning document class for DocumentItemDao. The second one also
 * takes an explicit ORMLite connection source. Neither adds behavior of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class RefundOfProductsGiftCardItemDao
        extends DocumentItemDao<OrmRefundOfProducts, OrmRefundOfProducts.OrmGiftCardItem> {

    public RefundOfProductsGiftCardItemDao(Class<OrmRefundOfProducts.OrmGiftCardItem> dataClass)
            throws java.sql.SQLException {
        super(OrmRefundOfProducts.class, dataClass);
    }

    public RefundOfProductsGiftCardItemDao(ConnectionSource connectionSource, Class<OrmRefundOfProducts.OrmGiftCardItem> dataClass)
            throws java.sql.SQLException {
        super(connectionSource, OrmRefundOfProducts.class, dataClass);
    }

} // end class
