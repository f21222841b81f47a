/*
 * Binds CatalogController to OrmGiftCardKind, so gift card kind records use the generic catalog
 * storage and server exchange.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Gift card kind catalog controller with no custom logic.
 */
public class GiftCardKindController extends CatalogController<OrmGiftCardKind> {

	/**
	 * Behaviour depends only on the dao and repository given here, which the base receives in the
	 * same order as the arguments.
	 */
	public GiftCardKindController(ClientHelper clientHelper, Class<OrmGiftCardKind> entityCls, CatalogDao<OrmGiftCardKind> dao, CatalogRepository<OrmGiftCardKind> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
