/*
 * Binds the generic document item controller to the bonus point income items of refund-of-products
 * documents, with no behaviour of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Обработка данных загружаемых с сервера для позиции для бонусных баллов
 */
@SuppressWarnings("unused")
public class RefundOfProductsBonusPointIncomeItemController extends DocumentItemController<OrmRefundOfProducts, OrmRefundOfProducts.OrmBonusPointIncomeItem> {

    /**
     * The client helper, parent document class, item class and item store pass to the superclass
     * unchanged. Their generic types must all name the refund model.
     */
    public RefundOfProductsBonusPointIncomeItemController(@NonNull ClientHelper clientHelper, @NonNull Class<OrmRefundOfProducts> localModelClass, @NonNull Class<OrmRefundOfProducts.OrmBonusPointIncomeItem> modelClass, @NonNull DocumentItemDao<OrmRefundOfProducts, OrmRefundOfProducts.OrmBonusPointIncomeItem> store) {
        super(clientHelper, localModelClass, modelClass, store);
    }
}
