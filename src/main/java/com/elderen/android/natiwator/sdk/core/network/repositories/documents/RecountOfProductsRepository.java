/*
 * Ties recount-of-products documents to the generic document repository, so every route and JSON
 * conversion comes unchanged from the base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class RecountOfProductsRepository extends DocumentRepository<OrmRecountOfProducts> {

    public RecountOfProductsRepository(String nameCanonical) {
        super(nameCanonical, OrmRecountOfProducts.class);
    }

    /**
     * Passes a separate name for building REST URLs alongside the canonical name.
     */
    public RecountOfProductsRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmRecountOfProducts.class);
    }

    public RecountOfProductsRepository(Class<OrmRecountOfProducts> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
