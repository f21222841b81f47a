/*
 * Fixes CatalogRepository to OrmTenantServer; it declares only constructors, so all requests and
 * routes come from the base class unchanged.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantServer;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The TenantServer repository class.
 */
public class TenantServerRepository extends CatalogRepository<OrmTenantServer> {

    public TenantServerRepository(String name) {
        super(name, OrmTenantServer.class);
    }

    public TenantServerRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmTenantServer.class);
    }

    /**
     * Lets the caller supply the entity class, passed first in the super call, whereas the two
     * constructors above fix OrmTenantServer.class themselves.
     */
    public TenantServerRepository(Class<OrmTenantServer> entityClass, String name) {
        super(entityClass, name);
    }
}
