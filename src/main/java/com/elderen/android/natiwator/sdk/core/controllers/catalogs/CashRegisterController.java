/*
 * Binds the generic CatalogController to OrmCashRegister, so cash register records get the shared
 * catalog handling without any code of their own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Cash register catalog controller. All operations come from CatalogController, using the supplied dao and repository.
 */
public class CashRegisterController extends CatalogController<OrmCashRegister> {

	/**
	 * The caller chooses the dao and repository, so how cash registers are stored and exchanged is
	 * fixed when this controller is built; all four arguments reach the base unchanged.
	 */
	public CashRegisterController(ClientHelper clientHelper, Class<OrmCashRegister> entityCls, CatalogDao<OrmCashRegister> dao, CatalogRepository<OrmCashRegister> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
