/*
 * Data access for the bonus-point outcome lines of refund documents. Each constructor passes
 * OrmRefundOfProducts as the owner class and OrmBonusPointOutcomeItem as the line class to
 * DocumentItemDao, and the two-argument form binds a given ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class RefundOfProductsBonusPointOutcomeDao extends DocumentItemDao<OrmRefundOfProducts, OrmRefundOfProducts.OrmBonusPointOutcomeItem> {
    public RefundOfProductsBonusPointOutcomeDao(
            Class<OrmRefundOfProducts.OrmBonusPointOutcomeItem> aDataClass)
            throws SQLException {
        super(OrmRefundOfProducts.class, aDataClass);
    }

    public RefundOfProductsBonusPointOutcomeDao(ConnectionSource aConnectionSource,
                                                   Class<OrmRefundOfProducts.OrmBonusPointOutcomeItem> aDataClass)
            throws SQLException {
        super(aConnectionSource, OrmRefundOfProducts.class, aDataClass);
    }
}
