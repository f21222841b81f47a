/*
 * Binds the generic document item controller to the gift card items of refund-of-products
 * documents, adding no behaviour of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Обработка данных загружаемых с сервера для позиции для подарочных карт
 */
@SuppressWarnings("unused")
public class RefundOfProductsGiftCardItemController extends DocumentItemController<OrmRefundOfProducts, OrmRefundOfProducts.OrmGiftCardItem> {

    /**
     * Arguments go to the superclass unchanged. The generic types keep the parent class, the gift
     * card item class and the item store on the same refund model.
     */
    public RefundOfProductsGiftCardItemController(@NonNull ClientHelper clientHelper, @NonNull Class<OrmRefundOfProducts> localModelClass, @NonNull Class<OrmRefundOfProducts.OrmGiftCardItem> modelClass, @NonNull DocumentItemDao<OrmRefundOfProducts, OrmRefundOfProducts.OrmGiftCardItem> store) {
        super(clientHelper, localModelClass, modelClass, store);
    }
}
