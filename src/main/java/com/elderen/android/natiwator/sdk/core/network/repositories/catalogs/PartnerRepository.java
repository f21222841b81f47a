/*
 * Repository for OrmPartner catalog records; its three constructors only forward the app name,
 * storage name or model class to CatalogRepository, which provides all other behaviour.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

public class PartnerRepository extends CatalogRepository<OrmPartner> {
    //<editor-fold desc="Description">
    public PartnerRepository(final String appName) {
        super(appName, OrmPartner.class);
    }
    public PartnerRepository(final String appName, final String storageName) {
        super(appName, storageName, OrmPartner.class);
    }
    public PartnerRepository(final Class<OrmPartner> modelClass, final String storageName) {
        super(modelClass, storageName);
    }
    //</editor-fold>
}
