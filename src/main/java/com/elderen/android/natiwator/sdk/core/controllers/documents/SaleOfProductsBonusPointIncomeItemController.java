/*
 * Binds the generic document item controller to the bonus point income items of sale-of-products
 * documents, adding no behaviour of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Обработка данных загружаемых с сервера для позиции для бонусного начисления
 */
@SuppressWarnings("unused")
public class SaleOfProductsBonusPointIncomeItemController extends DocumentItemController<OrmSaleOfProducts, OrmSaleOfProducts.OrmBonusPointIncomeItem> {

    /**
     * The parent class, item class and item store go unchanged to the superclass. Their generic
     * types must all agree on the sale model.
     */
    public SaleOfProductsBonusPointIncomeItemController(@NonNull ClientHelper clientHelper, @NonNull Class<OrmSaleOfProducts> localModelClass, @NonNull Class<OrmSaleOfProducts.OrmBonusPointIncomeItem> modelClass, @NonNull DocumentItemDao<OrmSaleOfProducts, OrmSaleOfProducts.OrmBonusPointIncomeItem> store) {
        super(clientHelper, localModelClass, modelClass, store);
    }
}
