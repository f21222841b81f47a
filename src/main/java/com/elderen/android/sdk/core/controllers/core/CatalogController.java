/*
 * Binds catalog models to ObjectController, handing the client helper, model class, catalog DAO
 * and catalog repository straight to the superclass and adding no behavior of its own.
 */
package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

abstract public class CatalogController<T extends OrmCatalog> extends ObjectController<T> {
    public CatalogController(ClientHelper clientHelper, Class<T> modelClass, CatalogDao<T> dao,
                             CatalogRepository<T> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
