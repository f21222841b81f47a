/*
 * Catalog repository for OrmLoyaltyCard; all behaviour comes from CatalogRepository, and the
 * constructor only passes the entity class and name through.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The LoyaltyCard repository class.
 */
public class LoyaltyCardRepository extends CatalogRepository<OrmLoyaltyCard> {

    public LoyaltyCardRepository(Class<OrmLoyaltyCard> entityClass, String name) {
        super(entityClass, name);
    }
}
