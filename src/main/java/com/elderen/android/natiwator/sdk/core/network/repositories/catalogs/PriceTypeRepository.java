/*
 * Repository for OrmPriceType catalog records; its three constructors hand the app name, storage
 * name or supplied model class to CatalogRepository, which provides every other behaviour.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

public class PriceTypeRepository extends CatalogRepository<OrmPriceType> {
    //<editor-fold desc="Description">
    public PriceTypeRepository(final String appName) {
        super(appName, OrmPriceType.class);
    }
    public PriceTypeRepository(final String appName, final String storageName) {
        super(appName, storageName, OrmPriceType.class);
    }
    public PriceTypeRepository(final Class<OrmPriceType> modelClass, final String storageName) {
        super(modelClass, storageName);
    }
    //</editor-fold>
}
