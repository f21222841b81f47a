/*
 * Binds DocumentItemController to write-off documents and their product rows; with no overrides,
 * every operation on these rows is inherited.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class WriteOffOfProductsProductItemController extends DocumentItemController<OrmWriteOffOfProducts, OrmWriteOffOfProducts.OrmProductItem> {

    /**
     * Hands its arguments to the superclass unchanged; the DAO must be typed for
     * OrmWriteOffOfProducts and its OrmProductItem.
     */
    public WriteOffOfProductsProductItemController(ClientHelper clientHelper,
                                         Class<OrmWriteOffOfProducts> aClass,
                                         Class<OrmWriteOffOfProducts.OrmProductItem> aItemClass,
                                         DocumentItemDao<OrmWriteOffOfProducts, OrmWriteOffOfProducts.OrmProductItem> dao) {
        super(clientHelper, aClass, aItemClass, dao);
    }

}
