/*
 * Binds CatalogRepository to OrmLayoutTemplate, adding no requests or mappings of its own.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLayoutTemplate;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The LayoutTemplate repository class.
 */
public class LayoutTemplateRepository extends CatalogRepository<OrmLayoutTemplate> {

    /**
     * Forwards both arguments unchanged; the base decides how the name is used.
     */
    public LayoutTemplateRepository(Class<OrmLayoutTemplate> entityClass, String name) {
        super(entityClass, name);
    }
}
