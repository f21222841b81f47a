/*
 * Repository for OrmSerialNumber resting wholly on CatalogRepository; its constructors only
 * forward arguments and the entity class to the base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The SerialNumber repository class.
 */
public class SerialNumberRepository extends CatalogRepository<OrmSerialNumber> {

    public SerialNumberRepository(String name) {
        super(name, OrmSerialNumber.class);
    }

    public SerialNumberRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmSerialNumber.class);
    }

    /**
     * Takes the entity class from the caller rather than fixing it, and passes it first in the
     * super call, before the name.
     */
    public SerialNumberRepository(Class<OrmSerialNumber> entityClass, String name) {
        super(entityClass, name);
    }
}
