/*
 * Binds OrmProductKind to CatalogRepository; the class adds no methods of its own, only
 * constructors that fix the generic type.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The ProductKind repository class.
 */
public class ProductKindRepository extends CatalogRepository<OrmProductKind> {

    public ProductKindRepository(String name) {
        super(name, OrmProductKind.class);
    }

    public ProductKindRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmProductKind.class);
    }

    /**
     * The entity class comes from the caller here, placed first in the super call, while the two
     * constructors above supply OrmProductKind.class themselves.
     */
    public ProductKindRepository(Class<OrmProductKind> entityClass, String name) {
        super(entityClass, name);
    }
}
