/*
 * Catalog controller for OrmPaymentOption with no members beyond its constructor, so all behaviour
 * comes from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class PaymentOptionController extends CatalogController<OrmPaymentOption> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to CatalogController.
	 */
	public PaymentOptionController(ClientHelper clientHelper, Class<OrmPaymentOption> entityCls, CatalogDao<OrmPaymentOption> dao, CatalogRepository<OrmPaymentOption> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
