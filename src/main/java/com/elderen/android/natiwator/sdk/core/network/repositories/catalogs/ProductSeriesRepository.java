/*
 * Ties OrmProductSeries to CatalogRepository; nothing is overridden, so behaviour is exactly the
 * base class's for this entity type.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The ProductSeries repository class.
 */
public class ProductSeriesRepository extends CatalogRepository<OrmProductSeries> {

    public ProductSeriesRepository(String name) {
        super(name, OrmProductSeries.class);
    }

    public ProductSeriesRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmProductSeries.class);
    }

    /**
     * Only constructor that lets the caller pass the entity class; the argument order is class
     * then name, reversed from the other two.
     */
    public ProductSeriesRepository(Class<OrmProductSeries> entityClass, String name) {
        super(entityClass, name);
    }
}
