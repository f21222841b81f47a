/*
 * Binds CatalogController to OrmCurrency, so currency records reach local storage and the server
 * through the shared catalog code.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Currency catalog controller with no overrides; storage and sync come from CatalogController.
 */
public class CurrencyController extends CatalogController<OrmCurrency> {

	/**
	 * The entity Class travels with the generic type because erasure removes OrmCurrency from the
	 * type parameter at runtime.
	 */
	public CurrencyController(ClientHelper clientHelper, Class<OrmCurrency> entityCls, CatalogDao<OrmCurrency> dao, CatalogRepository<OrmCurrency> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
