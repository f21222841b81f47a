package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Cash register distribution catalog controller with no custom logic; its product kind rows have their own item controller.
 */
public class CashRegisterDistributionController extends CatalogController<OrmCashRegisterDistribution> {

	public CashRegisterDistributionController(ClientHelper clientHelper, Class<OrmCashRegisterDistribution> entityCls, CatalogDao<OrmCashRegisterDistribution> dao, CatalogRepository<OrmCashRegisterDistribution> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
