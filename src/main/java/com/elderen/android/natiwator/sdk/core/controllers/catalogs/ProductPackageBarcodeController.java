/*
 * Catalog controller for OrmProductPackageBarcode with no members beyond its constructor, so all
 * of its behaviour comes from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductPackageBarcode;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class ProductPackageBarcodeController extends CatalogController<OrmProductPackageBarcode> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to the CatalogController
	 * constructor.
	 */
	public ProductPackageBarcodeController(ClientHelper clientHelper, Class<OrmProductPackageBarcode> entityCls, CatalogDao<OrmProductPackageBarcode> dao, CatalogRepository<OrmProductPackageBarcode> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
