/*
 * Fixes CatalogRepository's type parameter to OrmContactKind, adding no behaviour.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The ContactKind repository class.
 */
public class ContactKindRepository extends CatalogRepository<OrmContactKind> {

    /**
     * entityClass and name are forwarded to CatalogRepository in the order received.
     */
    public ContactKindRepository(Class<OrmContactKind> entityClass, String name) {
        super(entityClass, name);
    }
}
