package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Cash box catalog controller. It adds no behaviour of its own and works through CatalogController with the given dao and repository.
 */
public class CashBoxController extends CatalogController<OrmCashBox> {

	public CashBoxController(ClientHelper clientHelper, Class<OrmCashBox> entityCls, CatalogDao<OrmCashBox> dao, CatalogRepository<OrmCashBox> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
