/*
 * Binds the product-warehouse-slot register model to the information-register repository, so that
 * repository provides all REST operations for it.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;

public class ProductWarehouseSlotRepository extends InformationRegisterRepository<OrmProductWarehouseSlot> {

    public ProductWarehouseSlotRepository(String restClassName) {
        super(restClassName, OrmProductWarehouseSlot.class);
    }

    public ProductWarehouseSlotRepository(String name, String restClassName) {
        super(name, restClassName, OrmProductWarehouseSlot.class);
    }

    /**
     * Lets the caller choose the model class instead of OrmProductWarehouseSlot.class; the model
     * class is passed before the REST class name, unlike the sibling constructors.
     */
    public ProductWarehouseSlotRepository(Class<OrmProductWarehouseSlot> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
