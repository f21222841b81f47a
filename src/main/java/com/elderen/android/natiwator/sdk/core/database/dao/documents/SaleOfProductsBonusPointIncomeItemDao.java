/*
 * Binds the bonus-point income rows of a sale-of-products document to their owning document type
 * by passing OrmSaleOfProducts.class and the row class to the DocumentItemDao base, with or
 * without an explicit ORMLite ConnectionSource.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class SaleOfProductsBonusPointIncomeItemDao extends DocumentItemDao<OrmSaleOfProducts, OrmSaleOfProducts.OrmBonusPointIncomeItem> {
    public SaleOfProductsBonusPointIncomeItemDao(Class<OrmSaleOfProducts.OrmBonusPointIncomeItem> dataClass) throws SQLException {
        super(OrmSaleOfProducts.class, dataClass);
    }

    public SaleOfProductsBonusPointIncomeItemDao(ConnectionSource connectionSource, Class<OrmSaleOfProducts.OrmBonusPointIncomeItem> dataClass) throws SQLException {
        super(connectionSource, OrmSaleOfProducts.class, dataClass);
    }
}
