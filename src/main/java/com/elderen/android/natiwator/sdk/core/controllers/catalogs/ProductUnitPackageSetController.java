/*
 * Catalog controller for OrmProductUnitPackageSet with no members beyond its constructor, so all
 * of its behaviour comes from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class ProductUnitPackageSetController extends CatalogController<OrmProductUnitPackageSet> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to the CatalogController
	 * constructor.
	 */
	public ProductUnitPackageSetController(ClientHelper clientHelper, Class<OrmProductUnitPackageSet> entityCls, CatalogDao<OrmProductUnitPackageSet> dao, CatalogRepository<OrmProductUnitPackageSet> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
