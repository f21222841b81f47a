/*
 * Gives the product rows of price-setting documents their own controller type by binding the
 * generics of DocumentItemController; it declares no behaviour beyond construction.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SettingPricesOfProductsProductItemController extends DocumentItemController<OrmSettingPricesOfProducts, OrmSettingPricesOfProducts.OrmProductItem> {

    /**
     * Passes the client helper, both classes and a DAO typed for OrmSettingPricesOfProducts and
     * OrmProductItem straight to the superclass.
     */
    public SettingPricesOfProductsProductItemController(ClientHelper clientHelper,
                                               Class<OrmSettingPricesOfProducts> aClass,
                                               Class<OrmSettingPricesOfProducts.OrmProductItem> aItemClass,
                                               DocumentItemDao<OrmSettingPricesOfProducts, OrmSettingPricesOfProducts.OrmProductItem> dao) {
        super(clientHelper, aClass, aItemClass, dao);
    }

}
