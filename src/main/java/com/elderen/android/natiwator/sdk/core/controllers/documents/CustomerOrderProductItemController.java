/*
 * Supplies a controller for product lines of customer orders by fixing the type parameters of the
 * generic document item controller.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Holds no state of its own and overrides nothing, so its behaviour is that of
 * DocumentItemController for these types.
 */
public class CustomerOrderProductItemController extends DocumentItemController<OrmCustomerOrder, OrmCustomerOrder.OrmProductItem> {

    public CustomerOrderProductItemController(ClientHelper clientHelper,
                                              Class<OrmCustomerOrder> documentClass,
                                              Class<OrmCustomerOrder.OrmProductItem> documentItemClass,
                                              DocumentItemDao<OrmCustomerOrder, OrmCustomerOrder.OrmProductItem> documentItemDao) {
        super(clientHelper, documentClass, documentItemClass, documentItemDao);
    }
}
