/*
 * Binds the generic document item controller to the package barcode items of refund-of-products
 * documents and adds no behaviour of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Обработка данных загружаемых с сервера для позиции для штрихкода упаковки
 */
@SuppressWarnings("unused")
public class RefundOfProductsPackageBarcodeItemController extends DocumentItemController<OrmRefundOfProducts, OrmRefundOfProducts.OrmPackageBarcodeItem> {

    /**
     * The client helper, parent class, item class and item store reach the superclass unchanged.
     * The generic types make all of them agree on the refund model.
     */
    public RefundOfProductsPackageBarcodeItemController(@NonNull ClientHelper clientHelper, @NonNull Class<OrmRefundOfProducts> localModelClass, @NonNull Class<OrmRefundOfProducts.OrmPackageBarcodeItem> modelClass, @NonNull DocumentItemDao<OrmRefundOfProducts, OrmRefundOfProducts.OrmPackageBarcodeItem> store) {
        super(clientHelper, localModelClass, modelClass, store);
    }
}
