/*
 * Specialises CatalogRepository for OrmIdentityCard; every request comes from the base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The IdentityCard repository class.
 */
public class IdentityCardRepository extends CatalogRepository<OrmIdentityCard> {

    /**
     * The entity Class and name pass straight to the base constructor.
     */
    public IdentityCardRepository(Class<OrmIdentityCard> entityClass, String name) {
        super(entityClass, name);
    }
}
