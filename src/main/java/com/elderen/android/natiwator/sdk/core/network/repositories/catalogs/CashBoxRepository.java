/*
 * Fixes CatalogRepository's type parameter to OrmCashBox for cash box catalog records.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The CashBox repository class.
 */
public class CashBoxRepository extends CatalogRepository<OrmCashBox> {

    /**
     * Both arguments pass to CatalogRepository unchanged, as received.
     */
    public CashBoxRepository(Class<OrmCashBox> entityClass, String name) {
        super(entityClass, name);
    }
}
