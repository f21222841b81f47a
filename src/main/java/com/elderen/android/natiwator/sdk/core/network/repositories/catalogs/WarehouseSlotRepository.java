/*
 * Repository for OrmWarehouseSlot built wholly on CatalogRepository; its constructors forward the
 * name, optional REST name and entity class to the base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The WarehouseSlot repository class.
 */
public class WarehouseSlotRepository extends CatalogRepository<OrmWarehouseSlot> {

    public WarehouseSlotRepository(String name) {
        super(name, OrmWarehouseSlot.class);
    }

    public WarehouseSlotRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmWarehouseSlot.class);
    }

    /**
     * Unlike the other two, this constructor takes the entity class from the caller and passes it
     * before the name.
     */
    public WarehouseSlotRepository(Class<OrmWarehouseSlot> entityClass, String name) {
        super(entityClass, name);
    }
}
