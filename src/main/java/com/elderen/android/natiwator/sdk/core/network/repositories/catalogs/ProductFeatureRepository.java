/*
 * Gives CatalogRepository the OrmProductFeature entity type; the class declares nothing but
 * constructors, so all its behaviour comes from the base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The ProductFeature repository class.
 */
public class ProductFeatureRepository extends CatalogRepository<OrmProductFeature> {

    public ProductFeatureRepository(String name) {
        super(name, OrmProductFeature.class);
    }

    public ProductFeatureRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmProductFeature.class);
    }

    /**
     * Unlike the other two constructors, this one takes the entity class from the caller and
     * passes it before the name in the super call.
     */
    public ProductFeatureRepository(Class<OrmProductFeature> entityClass, String name) {
        super(entityClass, name);
    }
}
