/*
 * Catalog controller for OrmPartner that declares only a constructor and inherits everything else
 * from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class PartnerController extends CatalogController<OrmPartner> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to the base class.
	 */
	public PartnerController(ClientHelper clientHelper, Class<OrmPartner> entityCls, CatalogDao<OrmPartner> dao, CatalogRepository<OrmPartner> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
