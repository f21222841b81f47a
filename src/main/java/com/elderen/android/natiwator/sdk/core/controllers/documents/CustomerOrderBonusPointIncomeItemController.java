/*
 * Wires a customer order's bonus-point income item rows into the generic document item controller,
 * which supplies all of their behaviour.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class CustomerOrderBonusPointIncomeItemController extends DocumentItemController<OrmCustomerOrder, OrmCustomerOrder.OrmBonusPointIncomeItem> {
    /**
     * Passes the owner customer order class, the item class and the item DAO straight to
     * DocumentItemController, with no extra setup or overrides.
     */
    public CustomerOrderBonusPointIncomeItemController(ClientHelper pClientHelper, Class<OrmCustomerOrder> pOwnEntityClass, Class<OrmCustomerOrder.OrmBonusPointIncomeItem> pEntityClass, DocumentItemDao<OrmCustomerOrder, OrmCustomerOrder.OrmBonusPointIncomeItem> pDao) {
        super(pClientHelper, pOwnEntityClass, pEntityClass, pDao);
    }
}
