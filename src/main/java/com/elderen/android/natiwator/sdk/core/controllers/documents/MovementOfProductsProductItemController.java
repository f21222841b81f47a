/*
 * Wires product lines of product movement documents to the generic document item controller by
 * fixing its document and item types.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Carries no fields or overrides; the four constructor arguments go unchanged to
 * DocumentItemController.
 */
public class MovementOfProductsProductItemController extends DocumentItemController<OrmMovementOfProducts, OrmMovementOfProducts.OrmProductItem> {

    public MovementOfProductsProductItemController(ClientHelper clientHelper,
                                                   Class<OrmMovementOfProducts> documentClass,
                                                   Class<OrmMovementOfProducts.OrmProductItem> documentItemClass,
                                                   DocumentItemDao<OrmMovementOfProducts, OrmMovementOfProducts.OrmProductItem> documentItemDao) {
        super(clientHelper, documentClass, documentItemClass, documentItemDao);
    }

}
