package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

/**
 * Warehouse slots accessor
 */
public class WarehouseSlotDao extends CatalogDao<OrmWarehouseSlot> {

    public WarehouseSlotDao(Class<OrmWarehouseSlot> clazz) throws SQLException {
        super(clazz);
    }

    public WarehouseSlotDao(ConnectionSource connectionSource, Class<OrmWarehouseSlot> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
