/*
 * Specialises CatalogRepository for OrmCashRegisterDistribution, adding no requests or mappings of
 * its own.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The CashRegisterDistribution repository class.
 */
public class CashRegisterDistributionRepository extends CatalogRepository<OrmCashRegisterDistribution> {

    /**
     * The entity Class and name go straight to the base, which settles what the name is used for.
     */
    public CashRegisterDistributionRepository(Class<OrmCashRegisterDistribution> entityClass, String name) {
        super(entityClass, name);
    }
}
