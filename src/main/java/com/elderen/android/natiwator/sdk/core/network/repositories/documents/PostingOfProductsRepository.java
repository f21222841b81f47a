/*
 * Handles posting-of-products documents through the generic document repository. It adds nothing
 * to the base routes or conversion; the constructors only fix the model type and names.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class PostingOfProductsRepository extends DocumentRepository<OrmPostingOfProducts> {

    public PostingOfProductsRepository(String nameCanonical) {
        super(nameCanonical, OrmPostingOfProducts.class);
    }

    public PostingOfProductsRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmPostingOfProducts.class);
    }

    /**
     * Accepts the model class from the caller and passes it before the canonical name.
     */
    public PostingOfProductsRepository(Class<OrmPostingOfProducts> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
