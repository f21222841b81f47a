/*
 * Binds the generic document item controller to the product items of receipt-of-products
 * documents, with no behaviour of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Обработка данных загружаемых с сервера для позиции товара
 */
@SuppressWarnings("unused")
public class ReceiptOfProductsProductItemController extends DocumentItemController<OrmReceiptOfProducts, OrmReceiptOfProducts.OrmProductItem> {

    /**
     * Arguments go to the superclass unchanged. The generic types make the parent class, the
     * product item class and the item store agree on the receipt model.
     */
    public ReceiptOfProductsProductItemController(@NonNull ClientHelper clientHelper, @NonNull Class<OrmReceiptOfProducts> localModelClass, @NonNull Class<OrmReceiptOfProducts.OrmProductItem> modelClass, @NonNull DocumentItemDao<OrmReceiptOfProducts, OrmReceiptOfProducts.OrmProductItem> store) {
        super(clientHelper, localModelClass, modelClass, store);
    }
}
