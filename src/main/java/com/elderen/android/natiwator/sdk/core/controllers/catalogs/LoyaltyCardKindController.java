/*
 * Binds CatalogController to OrmLoyaltyCardKind, giving loyalty card kind records the shared
 * catalog handling with no type-specific code.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Loyalty card kind catalog controller with no custom logic.
 */
public class LoyaltyCardKindController extends CatalogController<OrmLoyaltyCardKind> {

	/**
	 * Storage and server access both come from the dao and repository given here; the base
	 * receives them in the same order.
	 */
	public LoyaltyCardKindController(ClientHelper clientHelper, Class<OrmLoyaltyCardKind> entityCls, CatalogDao<OrmLoyaltyCardKind> dao, CatalogRepository<OrmLoyaltyCardKind> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
