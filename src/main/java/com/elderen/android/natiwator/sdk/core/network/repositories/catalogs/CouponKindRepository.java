/*
 * Specialises CatalogRepository for OrmCouponKind records with no overrides.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCouponKind;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The CouponKind repository class.
 */
public class CouponKindRepository extends CatalogRepository<OrmCouponKind> {

    /**
     * Both arguments pass through; what the name selects is decided by the base.
     */
    public CouponKindRepository(Class<OrmCouponKind> entityClass, String name) {
        super(entityClass, name);
    }
}
