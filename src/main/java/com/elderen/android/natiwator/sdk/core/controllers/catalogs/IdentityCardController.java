/*
 * Fixes CatalogController's type parameter to OrmIdentityCard, routing identity card records
 * through the common catalog storage and exchange logic.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Identity card catalog controller. It is a thin CatalogController binding with no overrides.
 */
public class IdentityCardController extends CatalogController<OrmIdentityCard> {

	/**
	 * Arguments reach the base unchanged; the Class token names OrmIdentityCard at runtime, which
	 * the erased generic parameter cannot do on its own.
	 */
	public IdentityCardController(ClientHelper clientHelper, Class<OrmIdentityCard> entityCls, CatalogDao<OrmIdentityCard> dao, CatalogRepository<OrmIdentityCard> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
