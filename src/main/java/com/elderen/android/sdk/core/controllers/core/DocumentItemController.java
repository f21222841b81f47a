/*
 * Ties document parents to their item rows by passing a DocumentItemDao up to
 * ObjectItemController. It adds no behavior of its own, and being abstract it has to be subclassed
 * for each document type.
 */
package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.shared.context.ClientHelper;

public abstract class DocumentItemController<T extends OrmDocument,
                                             K extends OrmDocumentItem> extends ObjectItemController<T, K> {

    public DocumentItemController(ClientHelper clientHelper,
                                  Class<T> parentModelClass,
                                  Class<K> modelClass,
                                  DocumentItemDao<T, K> dao) {
        super(clientHelper, parentModelClass, modelClass, dao);
    }
}
