/*
 * Binds CatalogRepository to OrmCoupon with nothing overridden.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The Coupon repository class.
 */
public class CouponRepository extends CatalogRepository<OrmCoupon> {

    /**
     * Forwards both arguments unchanged to CatalogRepository.
     */
    public CouponRepository(Class<OrmCoupon> entityClass, String name) {
        super(entityClass, name);
    }
}
