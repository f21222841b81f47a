/*
 * A warehouse catalog with no behaviour of its own. It passes the client helper, model class, DAO
 * and repository unchanged to CatalogController, which handles its records.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class WarehouseController extends CatalogController<OrmWarehouse> {

  ////////////////////////////
  // CONSTRUCTORS
  ////////////////////////////
  public WarehouseController(ClientHelper clientHelper, Class<OrmWarehouse> ormClass, CatalogDao<OrmWarehouse> dao, CatalogRepository<OrmWarehouse> repository) {
    // The repository is passed through, so the base class has a network source for warehouse
    // records.
    super(clientHelper, ormClass, dao,  repository);
  }

}
