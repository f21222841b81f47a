/*
 * Binds the generic document item controller to the product items of refund-of-products documents,
 * with no behaviour beyond that.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Обработка данных загружаемых с сервера для позиции для товара
 */
@SuppressWarnings("unused")
public class RefundOfProductsProductItemController extends DocumentItemController<OrmRefundOfProducts, OrmRefundOfProducts.OrmProductItem> {

    /**
     * All arguments pass straight to the superclass. The generic types keep the item class and the
     * store tied to the refund document model.
     */
    public RefundOfProductsProductItemController(@NonNull ClientHelper clientHelper, @NonNull Class<OrmRefundOfProducts> localModelClass, @NonNull Class<OrmRefundOfProducts.OrmProductItem> modelClass, @NonNull DocumentItemDao<OrmRefundOfProducts, OrmRefundOfProducts.OrmProductItem> store) {
        super(clientHelper, localModelClass, modelClass, store);
    }
}
