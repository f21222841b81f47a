/*
 * Wires a check's bonus-point income item rows into the generic document item controller, which
 * supplies all of their behaviour.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class CheckBonusPointIncomeItemController extends DocumentItemController<OrmCheck, OrmCheck.OrmBonusPointIncomeItem> {
    /**
     * Passes the owner check class, the item class and the item DAO straight to
     * DocumentItemController, with no extra setup.
     */
    public CheckBonusPointIncomeItemController(ClientHelper pClientHelper, Class<OrmCheck> pOwnEntityClass, Class<OrmCheck.OrmBonusPointIncomeItem> pEntityClass, DocumentItemDao<OrmCheck, OrmCheck.OrmBonusPointIncomeItem> pDao) {
        super(pClientHelper, pOwnEntityClass, pEntityClass, pDao);
    }
}
