/*
 * Specialises CatalogController for OrmForm, so form records are stored and exchanged through the
 * shared catalog code.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Form catalog controller. FormAnswerDialog finds a form by its tag through the inherited find.
 */
public class FormController extends CatalogController<OrmForm> {

	/**
	 * Form field rows are handled by a separate item controller; this constructor only passes its
	 * four arguments to the base.
	 */
	public FormController(ClientHelper clientHelper, Class<OrmForm> entityCls, CatalogDao<OrmForm> dao, CatalogRepository<OrmForm> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
