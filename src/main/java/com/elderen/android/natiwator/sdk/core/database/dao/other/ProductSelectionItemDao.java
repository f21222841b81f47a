/*
 * Binds ProductSelectionItem to CatalogDao rather than to ModelDao as the phone-number DAO does,
 * so its queries come from that superclass.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

/**
 * Интерфейс доступа к набору записей строк элемента компоновки продукции.
 */

public class ProductSelectionItemDao extends CatalogDao<ProductSelectionItem> {

    /**
     * Takes only the model class and passes no ORMLite ConnectionSource; the second constructor
     * below also passes one. Any SQLException from CatalogDao propagates.
     */
    public ProductSelectionItemDao(Class<ProductSelectionItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductSelectionItemDao(ConnectionSource connectionSource, Class<ProductSelectionItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
