/*
 * Binds CatalogRepository to OrmCashRegister with no added requests or mappings.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The CashRegister repository class.
 */
public class CashRegisterRepository extends CatalogRepository<OrmCashRegister> {

    /**
     * Both arguments reach the base constructor unchanged; the Class token keeps the entity type
     * at runtime.
     */
    public CashRegisterRepository(Class<OrmCashRegister> entityClass, String name) {
        super(entityClass, name);
    }
}
