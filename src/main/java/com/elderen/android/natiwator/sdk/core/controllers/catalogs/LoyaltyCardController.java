/*
 * Fixes CatalogController's type to OrmLoyaltyCard, so loyalty card records use the shared catalog
 * storage and server exchange.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Loyalty card catalog controller with no overrides; validation is attached to its DAO.
 */
public class LoyaltyCardController extends CatalogController<OrmLoyaltyCard> {

	/**
	 * The arguments pass unchanged to the base, so the dao chosen by the caller decides how
	 * loyalty cards are checked and saved.
	 */
	public LoyaltyCardController(ClientHelper clientHelper, Class<OrmLoyaltyCard> entityCls, CatalogDao<OrmLoyaltyCard> dao, CatalogRepository<OrmLoyaltyCard> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
