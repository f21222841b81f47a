/*
 * Fixes CatalogRepository's type parameter to OrmGiftCardKind with nothing overridden.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The GiftCardKind repository class.
 */
public class GiftCardKindRepository extends CatalogRepository<OrmGiftCardKind> {

    /**
     * Both arguments reach CatalogRepository unchanged, in the same order.
     */
    public GiftCardKindRepository(Class<OrmGiftCardKind> entityClass, String name) {
        super(entityClass, name);
    }
}
