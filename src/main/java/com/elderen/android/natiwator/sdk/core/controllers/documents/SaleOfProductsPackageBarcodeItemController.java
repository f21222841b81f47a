/*
 * Binds the generic document item controller to the package barcode items of sale-of-products
 * documents and adds nothing beyond that.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Обработка данных загружаемых с сервера для позиции для штрихкода упаковки
 */
@SuppressWarnings("unused")
public class SaleOfProductsPackageBarcodeItemController extends DocumentItemController<OrmSaleOfProducts, OrmSaleOfProducts.OrmPackageBarcodeItem> {

    /**
     * All four arguments pass to the superclass unchanged. The generic types make the parent
     * class, the item class and the item store agree on the sale model.
     */
    public SaleOfProductsPackageBarcodeItemController(@NonNull ClientHelper clientHelper, @NonNull Class<OrmSaleOfProducts> localModelClass, @NonNull Class<OrmSaleOfProducts.OrmPackageBarcodeItem> modelClass, @NonNull DocumentItemDao<OrmSaleOfProducts, OrmSaleOfProducts.OrmPackageBarcodeItem> store) {
        super(clientHelper, localModelClass, modelClass, store);
    }
}
