/*
 * Fixes DocumentItemController to price-setting documents and their price type rows; nothing is
 * overridden, so the inherited controller does all the work for these rows.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SettingPricesOfProductsPriceTypeItemController extends DocumentItemController<OrmSettingPricesOfProducts, OrmSettingPricesOfProducts.OrmPriceTypeItem> {

    /**
     * Forwards all four arguments to the superclass without change. The DAO must be typed for
     * OrmSettingPricesOfProducts and its OrmPriceTypeItem, which the generics enforce at compile
     * time.
     */
    public SettingPricesOfProductsPriceTypeItemController(ClientHelper clientHelper,
                                               Class<OrmSettingPricesOfProducts> aClass,
                                               Class<OrmSettingPricesOfProducts.OrmPriceTypeItem> aItemClass,
                                               DocumentItemDao<OrmSettingPricesOfProducts, OrmSettingPricesOfProducts.OrmPriceTypeItem> dao) {
        super(clientHelper, aClass, aItemClass, dao);
    }

}
