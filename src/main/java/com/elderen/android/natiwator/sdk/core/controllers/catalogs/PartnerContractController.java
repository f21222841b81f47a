/*
 * Catalog controller for OrmPartnerContract with no members beyond its constructor, so all
 * behaviour comes from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class PartnerContractController extends CatalogController<OrmPartnerContract> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to CatalogController.
	 */
	public PartnerContractController(ClientHelper clientHelper, Class<OrmPartnerContract> entityCls, CatalogDao<OrmPartnerContract> dao, CatalogRepository<OrmPartnerContract> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
