/*
 * Built the same way as the product selection DAO: binds SlotSelectionItem to CatalogDao and
 * inherits every data-access method from it.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.other.SlotSelectionItem;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

/**
 * Интерфейс доступа к набору записей строк элемента компоновки продукции по ячейке на складе.
 */

public class SlotSelectionItemDao extends CatalogDao<SlotSelectionItem> {

    /**
     * Takes only the model class and passes no ORMLite ConnectionSource; the second constructor
     * below also passes one. Any SQLException from CatalogDao propagates.
     */
    public SlotSelectionItemDao(Class<SlotSelectionItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public SlotSelectionItemDao(ConnectionSource connectionSource, Class<SlotSelectionItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
