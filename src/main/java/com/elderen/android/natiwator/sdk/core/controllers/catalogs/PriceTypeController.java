/*
 * Catalog controller for OrmPriceType that declares only a constructor and inherits everything
 * else from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class PriceTypeController extends CatalogController<OrmPriceType> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to the base class.
	 */
	public PriceTypeController(ClientHelper clientHelper, Class<OrmPriceType> entityCls, CatalogDao<OrmPriceType> dao, CatalogRepository<OrmPriceType> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
