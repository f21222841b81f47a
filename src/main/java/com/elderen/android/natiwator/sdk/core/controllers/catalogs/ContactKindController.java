/*
 * Ties CatalogController to the OrmContactKind type, giving contact kind records the shared
 * catalog storage and server exchange as they are.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Contact kind catalog controller. It is a thin CatalogController binding with no overrides.
 */
public class ContactKindController extends CatalogController<OrmContactKind> {

	/**
	 * Arguments pass straight through; the Class token gives the base the entity type at runtime,
	 * which generic erasure would otherwise hide.
	 */
	public ContactKindController(ClientHelper clientHelper, Class<OrmContactKind> entityCls, CatalogDao<OrmContactKind> dao, CatalogRepository<OrmContactKind> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
