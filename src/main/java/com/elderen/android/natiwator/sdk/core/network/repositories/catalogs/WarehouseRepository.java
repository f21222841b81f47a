/*
 * Binds OrmWarehouse to CatalogRepository; nothing is overridden, so the class only chooses the
 * generic type and the base constructor.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The Warehouse repository class.
 */
public class WarehouseRepository extends CatalogRepository<OrmWarehouse> {

    public WarehouseRepository(String name) {
        super(name, OrmWarehouse.class);
    }

    public WarehouseRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmWarehouse.class);
    }

    /**
     * The entity class comes from the caller here and precedes the name, reversing the argument
     * order of the other two constructors.
     */
    public WarehouseRepository(Class<OrmWarehouse> entityClass, String name) {
        super(entityClass, name);
    }
}
