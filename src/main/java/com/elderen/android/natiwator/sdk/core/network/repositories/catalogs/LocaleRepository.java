/*
 * Fixes CatalogRepository's type to OrmLocale with no overrides.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLocale;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The Locale repository class.
 */
public class LocaleRepository extends CatalogRepository<OrmLocale> {

    /**
     * Both arguments pass to the base as received.
     */
    public LocaleRepository(Class<OrmLocale> entityClass, String name) {
        super(entityClass, name);
    }
}
