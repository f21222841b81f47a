/*
 * Data access for the bonus-point income lines of refund documents. Both constructors give
 * DocumentItemDao OrmRefundOfProducts as the owner class and OrmBonusPointIncomeItem as the line
 * class; the second one also takes an explicit ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class RefundOfProductsBonusPointIncomeDao extends DocumentItemDao<OrmRefundOfProducts, OrmRefundOfProducts.OrmBonusPointIncomeItem> {
    public RefundOfProductsBonusPointIncomeDao(
            Class<OrmRefundOfProducts.OrmBonusPointIncomeItem> aDataClass)
            throws SQLException {
        super(OrmRefundOfProducts.class, aDataClass);
    }

    public RefundOfProductsBonusPointIncomeDao(ConnectionSource aConnectionSource,
                                    Class<OrmRefundOfProducts.OrmBonusPointIncomeItem> aDataClass)
            throws SQLException {
        super(aConnectionSource, OrmRefundOfProducts.class, aDataClass);
    }
}
