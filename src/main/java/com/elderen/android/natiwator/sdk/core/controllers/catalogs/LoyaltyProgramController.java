/*
 * Catalog controller for OrmLoyaltyProgram with no members beyond its constructor, so all
 * behaviour comes from CatalogController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class LoyaltyProgramController extends CatalogController<OrmLoyaltyProgram> {

	/**
	 * Hands the client helper, entity class, DAO and repository unchanged to CatalogController.
	 */
	public LoyaltyProgramController(ClientHelper clientHelper, Class<OrmLoyaltyProgram> entityCls, CatalogDao<OrmLoyaltyProgram> dao, CatalogRepository<OrmLoyaltyProgram> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
