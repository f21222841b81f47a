/*
 * Ties refund-of-products documents to the generic document repository without overrides. Its
 * constructors select only the canonical name, the REST URL name, or a caller-given model class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class RefundOfProductsRepository extends DocumentRepository<OrmRefundOfProducts> {

    public RefundOfProductsRepository(String nameCanonical) {
        super(nameCanonical, OrmRefundOfProducts.class);
    }

    public RefundOfProductsRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmRefundOfProducts.class);
    }

    /**
     * Reversed argument order compared with the other two constructors: class first.
     */
    public RefundOfProductsRepository(Class<OrmRefundOfProducts> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
