package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.sdk.core.controllers.core.ObjectItemController;
import com.elderen.android.sdk.core.database.dao.core.ObjectItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Item controller for the field rows of a form. All behaviour comes from ObjectItemController,
 * with OrmForm as the owner.
 */
public class FormFieldItemController extends ObjectItemController<OrmForm, OrmForm.OrmFieldItem> {

	public FormFieldItemController(ClientHelper clientHelper, Class<OrmForm> ownerClass, Class<OrmForm.OrmFieldItem> itemClass, ObjectItemDao<OrmForm, OrmForm.OrmFieldItem> dao) {
		super(clientHelper, ownerClass, itemClass, dao);
	}
}
