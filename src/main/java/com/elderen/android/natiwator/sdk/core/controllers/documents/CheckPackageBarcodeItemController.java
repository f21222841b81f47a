/*
 * Wires a check's package barcode item rows into the generic document item controller, which
 * supplies all of their behaviour.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class CheckPackageBarcodeItemController extends DocumentItemController<OrmCheck, OrmCheck.OrmPackageBarcodeItem> {
    /**
     * Passes the owner check class, the item class and the item DAO straight to
     * DocumentItemController, with no extra setup.
     */
    public CheckPackageBarcodeItemController(ClientHelper pClientHelper, Class<OrmCheck> pOwnEntityClass, Class<OrmCheck.OrmPackageBarcodeItem> pEntityClass, DocumentItemDao<OrmCheck, OrmCheck.OrmPackageBarcodeItem> pDao) {
        super(pClientHelper, pOwnEntityClass, pEntityClass, pDao);
    }
}
