/*
 * Binds OrmProductUnitPackageSet to CatalogRepository; the class holds no state or methods beyond
 * constructors that pick the base constructor and entity class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The ProductUnitPackageSet repository class.
 */
public class ProductUnitPackageSetRepository extends CatalogRepository<OrmProductUnitPackageSet> {

    public ProductUnitPackageSetRepository(String name) {
        super(name, OrmProductUnitPackageSet.class);
    }

    /**
     * Adds restUrlName to the base call, placed between the name and the fixed entity class.
     */
    public ProductUnitPackageSetRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmProductUnitPackageSet.class);
    }

    /**
     * The entity class comes from the caller and is passed first, before the name, unlike the
     * other two constructors.
     */
    public ProductUnitPackageSetRepository(Class<OrmProductUnitPackageSet> entityClass, String name) {
        super(entityClass, name);
    }
}
