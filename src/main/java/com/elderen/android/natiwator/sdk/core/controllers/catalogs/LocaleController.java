/*
 * Binds CatalogController to OrmLocale, so locale records are handled by the generic catalog code
 * using the given dao and repository.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLocale;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Locale catalog controller. All operations come from CatalogController.
 */
public class LocaleController extends CatalogController<OrmLocale> {

	/**
	 * All four arguments pass unchanged to CatalogController's constructor, in the order received.
	 */
	public LocaleController(ClientHelper clientHelper, Class<OrmLocale> entityCls, CatalogDao<OrmLocale> dao, CatalogRepository<OrmLocale> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
