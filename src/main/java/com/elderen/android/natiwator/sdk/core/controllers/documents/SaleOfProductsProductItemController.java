/*
 * Binds the shared document item controller to sale-of-products documents and their nested product
 * item type, adding no behaviour of its own; every operation comes from the inherited
 * DocumentItemController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SaleOfProductsProductItemController extends DocumentItemController<OrmSaleOfProducts, OrmSaleOfProducts.OrmProductItem> {

    /**
     * Passes its four arguments unchanged to the superclass; the generic types tie the DAO to this
     * same document and item pair.
     */
    public SaleOfProductsProductItemController(ClientHelper clientHelper,
                                               Class<OrmSaleOfProducts> aClass,
                                               Class<OrmSaleOfProducts.OrmProductItem> aItemClass,
                                               DocumentItemDao<OrmSaleOfProducts, OrmSaleOfProducts.OrmProductItem> dao) {
        super(clientHelper, aClass, aItemClass, dao);
    }

}
