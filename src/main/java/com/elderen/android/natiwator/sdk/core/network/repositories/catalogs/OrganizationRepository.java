/*
 * Repository for OrmOrganization catalog records with no members beyond constructors; each
 * forwards the app name, storage name or caller-given model class to CatalogRepository, which
 * provides all other behaviour.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

public class OrganizationRepository extends CatalogRepository<OrmOrganization> {
    //<editor-fold desc="Description">
    public OrganizationRepository(final String appName) {
        super(appName, OrmOrganization.class);
    }
    public OrganizationRepository(final String appName, final String storageName) {
        super(appName, storageName, OrmOrganization.class);
    }
    public OrganizationRepository(final Class<OrmOrganization> modelClass, final String storageName) {
        super(modelClass, storageName);
    }
    //</editor-fold>
}
