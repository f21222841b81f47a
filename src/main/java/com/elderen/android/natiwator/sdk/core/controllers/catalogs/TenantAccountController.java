/*
 * A tenant-account catalog that exists only locally. It is built with no repository, refuses bulk
 * upserts and synchronization, and reports that it cannot sync. The tenant-client flows write its
 * records directly through its DAO.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

public class TenantAccountController extends CatalogController<OrmTenantAccount> {

  ////////////////////////////
  // CONSTRUCTORS
  ////////////////////////////
  public TenantAccountController(ClientHelper clientHelper, Class<OrmTenantAccount> ormClass, CatalogDao<OrmTenantAccount> dao) {
    // A null repository is passed, so this controller has no network source for its records.
    super(clientHelper, ormClass, dao,  null);
  }

  ////////////////////////////
  // PUBLIC METHODS
  ////////////////////////////
  @Override
  public List<OrmTenantAccount> bulkUpsert(List<OrmTenantAccount> documents) throws Exception {
    // Bulk upsert is refused with an unchecked exception instead of being passed to the base
    // class.
    throw new RuntimeException("Неподдерживаемая операция");
  }

  @Override
  public long synchronize(DateTime syncDate) throws Exception {
    throw new RuntimeException("Неподдерживаемая операция");
  }

  @Override
  public boolean canPerformSync() {
    // This matches the refusing synchronize above, so this catalog reports that it cannot be
    // synchronized.
    return false;
  }

}
