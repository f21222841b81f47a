/*
 * Handles receipt-of-products documents with the generic document repository, unchanged. The
 * constructors pass the canonical name, an optional REST URL name, or the model class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class ReceiptOfProductsRepository extends DocumentRepository<OrmReceiptOfProducts> {

    public ReceiptOfProductsRepository(String nameCanonical) {
        super(nameCanonical, OrmReceiptOfProducts.class);
    }

    public ReceiptOfProductsRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmReceiptOfProducts.class);
    }

    /**
     * The only constructor where the caller supplies the model class, given first.
     */
    public ReceiptOfProductsRepository(Class<OrmReceiptOfProducts> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
