/*
 * A warehouse-slot catalog with no behaviour of its own. It passes the client helper, model class,
 * DAO and repository straight to CatalogController, which handles its records.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class WarehouseSlotController extends CatalogController<OrmWarehouseSlot> {

  ////////////////////////////
  // CONSTRUCTORS
  ////////////////////////////
  public WarehouseSlotController(ClientHelper clientHelper, Class<OrmWarehouseSlot> ormClass, CatalogDao<OrmWarehouseSlot> dao, CatalogRepository<OrmWarehouseSlot> repository) {
    // The repository is passed through, so the base class has a network source for slot records.
    super(clientHelper, ormClass, dao, repository);
  }

}
