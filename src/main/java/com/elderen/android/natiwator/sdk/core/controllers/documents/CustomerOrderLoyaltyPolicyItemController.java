/*
 * Gives loyalty policy items of customer orders their own controller by binding the generic
 * document item controller to the order and item types.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Adds no behaviour; every operation comes from DocumentItemController, using the class objects
 * and DAO passed in.
 */
public class CustomerOrderLoyaltyPolicyItemController extends DocumentItemController<OrmCustomerOrder, OrmCustomerOrder.OrmLoyaltyPolicyItem> {

    public CustomerOrderLoyaltyPolicyItemController(ClientHelper clientHelper,
                                                    Class<OrmCustomerOrder> documentClass,
                                                    Class<OrmCustomerOrder.OrmLoyaltyPolicyItem> documentItemClass,
                                                    DocumentItemDao<OrmCustomerOrder, OrmCustomerOrder.OrmLoyaltyPolicyItem> documentItemDao) {
        super(clientHelper, documentClass, documentItemClass, documentItemDao);
    }
}
