/*
 * Provides the controller for field items inside form answers by typing the generic document item
 * controller to the answer and field item classes.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmFormAnswer;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Inherits everything; the constructor passes its four arguments straight to the parent.
 */
public class FormAnswerFieldItemController extends DocumentItemController<OrmFormAnswer, OrmFormAnswer.OrmFieldItem> {

    public FormAnswerFieldItemController(ClientHelper clientHelper,
                                         Class<OrmFormAnswer> documentClass,
                                         Class<OrmFormAnswer.OrmFieldItem> documentItemClass,
                                         DocumentItemDao<OrmFormAnswer, OrmFormAnswer.OrmFieldItem> documentItemDao) {
        super(clientHelper, documentClass, documentItemClass, documentItemDao);
    }
}
