/*
 * Repository for OrmLoyaltyProgram catalog records that adds no behaviour of its own: its three
 * constructors only pass the app name, storage name or model class to CatalogRepository, which
 * supplies everything else.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

public class LoyaltyProgramRepository extends CatalogRepository<OrmLoyaltyProgram> {
    //<editor-fold desc="Description">
    public LoyaltyProgramRepository(final String appName) {
        super(appName, OrmLoyaltyProgram.class);
    }
    public LoyaltyProgramRepository(final String appName, final String storageName) {
        super(appName, storageName, OrmLoyaltyProgram.class);
    }
    public LoyaltyProgramRepository(final Class<OrmLoyaltyProgram> modelClass, final String storageName) {
        super(modelClass, storageName);
    }
    //</editor-fold>
}
