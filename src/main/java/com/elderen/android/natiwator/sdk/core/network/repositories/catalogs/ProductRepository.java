/*
 * Repository for OrmProduct built entirely on CatalogRepository; its constructors only choose
 * which base constructor runs and with which entity class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The Product repository class.
 */
public class ProductRepository extends CatalogRepository<OrmProduct> {

    public ProductRepository(String name) {
        super(name, OrmProduct.class);
    }

    public ProductRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmProduct.class);
    }

    /**
     * The caller supplies the entity class here and it goes first in the super call, unlike the
     * two constructors above.
     */
    public ProductRepository(Class<OrmProduct> entityClass, String name) {
        super(entityClass, name);
    }
}
