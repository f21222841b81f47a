/*
 * Binds CatalogRepository to OrmForm; all network behaviour is inherited.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The Form repository class.
 */
public class FormRepository extends CatalogRepository<OrmForm> {

    /**
     * Forwards the entity Class and name unchanged to the base.
     */
    public FormRepository(Class<OrmForm> entityClass, String name) {
        super(entityClass, name);
    }
}
