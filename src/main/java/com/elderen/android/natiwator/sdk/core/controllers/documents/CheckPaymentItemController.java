/*
 * Wires a check's payment item rows into the generic document item controller, which supplies all
 * of their behaviour.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class CheckPaymentItemController extends DocumentItemController<OrmCheck, OrmCheck.OrmPaymentItem> {
    /**
     * Passes the owner check class, the item class and the item DAO to DocumentItemController
     * unchanged.
     */
    public CheckPaymentItemController(ClientHelper pClientHelper, Class<OrmCheck> pOwnEntityClass, Class<OrmCheck.OrmPaymentItem> pEntityClass, DocumentItemDao<OrmCheck, OrmCheck.OrmPaymentItem> pDao) {
        super(pClientHelper, pOwnEntityClass, pEntityClass, pDao);
    }
}
