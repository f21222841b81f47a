/*
 * Catalog controller for OrmProductFeature with no members beyond its constructor, so all
 * behaviour comes from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class ProductFeatureController extends CatalogController<OrmProductFeature> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to CatalogController.
	 */
	public ProductFeatureController(ClientHelper clientHelper, Class<OrmProductFeature> entityCls, CatalogDao<OrmProductFeature> dao, CatalogRepository<OrmProductFeature> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
