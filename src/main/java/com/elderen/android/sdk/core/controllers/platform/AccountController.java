/*
 * Binds the generic catalog controller to OrmAccount without adding any behaviour, so all work is
 * done by CatalogController with the helper, model class, DAO and repository passed in.
 */
package com.elderen.android.sdk.core.controllers.platform;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class AccountController extends CatalogController<OrmAccount> {
    public AccountController(ClientHelper helper, Class<OrmAccount> objectClass, CatalogDao<OrmAccount> dao, CatalogRepository<OrmAccount> repository) {
        super(helper, objectClass, dao, repository);
    }
}
