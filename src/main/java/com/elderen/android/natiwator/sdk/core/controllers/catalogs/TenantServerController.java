/*
 * A tenant-server catalog that adds no behaviour of its own. It passes the client helper, model
 * class, DAO and repository straight to CatalogController, which does all the work.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantServer;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class TenantServerController extends CatalogController<OrmTenantServer> {

  ////////////////////////////
  // CONSTRUCTORS
  ////////////////////////////
  public TenantServerController(ClientHelper clientHelper, Class<OrmTenantServer> ormClass, CatalogDao<OrmTenantServer> dao, CatalogRepository<OrmTenantServer> repository) {
    // A repository is supplied here, unlike the tenant-account controller, so the base class has a
    // network source.
    super(clientHelper, ormClass, dao, repository);
  }

}
