/*
 * Specialises CatalogRepository for OrmEmployee with no added behaviour.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The Employee repository class.
 */
public class EmployeeRepository extends CatalogRepository<OrmEmployee> {

    /**
     * Both arguments go to the base constructor as received.
     */
    public EmployeeRepository(Class<OrmEmployee> entityClass, String name) {
        super(entityClass, name);
    }
}
