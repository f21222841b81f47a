/*
 * Fixes CatalogRepository to OrmProductUnit; only constructors are declared, so every operation is
 * inherited unchanged.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The ProductUnit repository class.
 */
public class ProductUnitRepository extends CatalogRepository<OrmProductUnit> {

    public ProductUnitRepository(String name) {
        super(name, OrmProductUnit.class);
    }

    public ProductUnitRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmProductUnit.class);
    }

    /**
     * Here the caller supplies the entity class, passed before the name, whereas the two
     * constructors above hard-code OrmProductUnit.class.
     */
    public ProductUnitRepository(Class<OrmProductUnit> entityClass, String name) {
        super(entityClass, name);
    }
}
