/*
 * Fixes CatalogRepository's type to OrmCurrency; all requests come from the base.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The Currency repository class.
 */
public class CurrencyRepository extends CatalogRepository<OrmCurrency> {

    /**
     * The Class token keeps OrmCurrency visible at runtime, since generics are erased.
     */
    public CurrencyRepository(Class<OrmCurrency> entityClass, String name) {
        super(entityClass, name);
    }
}
