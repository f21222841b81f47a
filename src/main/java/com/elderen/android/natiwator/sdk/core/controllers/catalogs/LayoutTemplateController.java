/*
 * Specialises CatalogController for OrmLayoutTemplate, so layout template records pass through the
 * shared catalog code paths.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLayoutTemplate;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Layout template catalog controller with no custom logic.
 */
public class LayoutTemplateController extends CatalogController<OrmLayoutTemplate> {

	/**
	 * Every operation runs through the base with the dao and repository supplied here; the
	 * constructor adds no checks on them.
	 */
	public LayoutTemplateController(ClientHelper clientHelper, Class<OrmLayoutTemplate> entityCls, CatalogDao<OrmLayoutTemplate> dao, CatalogRepository<OrmLayoutTemplate> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
