/*
 * Catalog controller for OrmProductUnit with no members beyond its constructor, so all behaviour
 * comes from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class ProductUnitController extends CatalogController<OrmProductUnit> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to CatalogController.
	 */
	public ProductUnitController(ClientHelper clientHelper, Class<OrmProductUnit> entityCls, CatalogDao<OrmProductUnit> dao, CatalogRepository<OrmProductUnit> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
