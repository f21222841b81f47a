/*
 * Repository for OrmPartnerContract catalog records that defines no behaviour of its own; its
 * three constructors forward the app name, optional storage name or supplied model class to
 * CatalogRepository, which provides everything else.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

public class PartnerContractRepository extends CatalogRepository<OrmPartnerContract> {
    //<editor-fold desc="Description">
    public PartnerContractRepository(final String appName) {
        super(appName, OrmPartnerContract.class);
    }
    public PartnerContractRepository(final String appName, final String storageName) {
        super(appName, storageName, OrmPartnerContract.class);
    }
    public PartnerContractRepository(final Class<OrmPartnerContract> modelClass, final String storageName) {
        super(modelClass, storageName);
    }
    //</editor-fold>
}
