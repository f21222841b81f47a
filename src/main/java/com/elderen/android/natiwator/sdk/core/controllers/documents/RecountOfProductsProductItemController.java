/*
 * Binds the generic document item controller to the product items of recount-of-products
 * documents, adding no behaviour of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Обработка данных загружаемых с сервера для позиции товара
 */
@SuppressWarnings("unused")
public class RecountOfProductsProductItemController extends DocumentItemController<OrmRecountOfProducts, OrmRecountOfProducts.OrmProductItem> {

    /**
     * Arguments go straight to the superclass. The generic types keep the item class and the item
     * store bound to the recount document model.
     */
    public RecountOfProductsProductItemController(@NonNull ClientHelper clientHelper, @NonNull Class<OrmRecountOfProducts> localModelClass, @NonNull Class<OrmRecountOfProducts.OrmProductItem> modelClass, @NonNull DocumentItemDao<OrmRecountOfProducts, OrmRecountOfProducts.OrmProductItem> store) {
        super(clientHelper, localModelClass, modelClass, store);
    }
}
