/*
 * Gives posting-document lines their own DAO: both constructors pass OrmPostingOfProducts as the
 * owner document class to DocumentItemDao together with the line class, and the second one also
 * binds an explicit ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class PostingOfProductsProductItemDao extends DocumentItemDao<OrmPostingOfProducts, OrmPostingOfProducts.OrmProductItem> {
    public PostingOfProductsProductItemDao(
            Class<OrmPostingOfProducts.OrmProductItem> aDataClass)
            throws SQLException {
        super(OrmPostingOfProducts.class, aDataClass);
    }

    public PostingOfProductsProductItemDao(ConnectionSource aConnectionSource,
                                           Class<OrmPostingOfProducts.OrmProductItem> aDataClass)
            throws SQLException {
        super(aConnectionSource, OrmPostingOfProducts.class, aDataClass);
    }
}
