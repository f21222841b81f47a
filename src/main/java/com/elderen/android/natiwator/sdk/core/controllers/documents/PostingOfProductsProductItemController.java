/*
 * Connects product lines of product postings to the generic document item controller by binding it
 * to the posting and item types.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Overrides nothing and stores nothing; every operation comes from DocumentItemController with the
 * DAO given at construction.
 */
public class PostingOfProductsProductItemController extends DocumentItemController<OrmPostingOfProducts, OrmPostingOfProducts.OrmProductItem> {

    public PostingOfProductsProductItemController(ClientHelper clientHelper,
                                                  Class<OrmPostingOfProducts> documentClass,
                                                  Class<OrmPostingOfProducts.OrmProductItem> documentItemClass,
                                                  DocumentItemDao<OrmPostingOfProducts, OrmPostingOfProducts.OrmProductItem> documentItemDao) {
        super(clientHelper, documentClass, documentItemClass, documentItemDao);
    }
}
