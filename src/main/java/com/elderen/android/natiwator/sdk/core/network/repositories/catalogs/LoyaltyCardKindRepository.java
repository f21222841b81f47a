/*
 * Specialises CatalogRepository for OrmLoyaltyCardKind; all behaviour is inherited.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The LoyaltyCardKind repository class.
 */
public class LoyaltyCardKindRepository extends CatalogRepository<OrmLoyaltyCardKind> {

    /**
     * The Class token and name go straight to CatalogRepository without checks.
     */
    public LoyaltyCardKindRepository(Class<OrmLoyaltyCardKind> entityClass, String name) {
        super(entityClass, name);
    }
}
