/*
 * Offers a controller for specification items of income cash orders by binding the generic
 * document item controller to those two types.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * All behaviour is left to DocumentItemController, working from the class objects and DAO given to
 * the constructor.
 */
public class IncomeCashOrderSpecificationItemController extends DocumentItemController<OrmIncomeCashOrder, OrmIncomeCashOrder.OrmSpecificationItem> {

    public IncomeCashOrderSpecificationItemController(ClientHelper clientHelper,
                                                      Class<OrmIncomeCashOrder> documentClass,
                                                      Class<OrmIncomeCashOrder.OrmSpecificationItem> documentItemClass,
                                                      DocumentItemDao<OrmIncomeCashOrder, OrmIncomeCashOrder.OrmSpecificationItem> documentItemDao) {
        super(clientHelper, documentClass, documentItemClass, documentItemDao);
    }
}
