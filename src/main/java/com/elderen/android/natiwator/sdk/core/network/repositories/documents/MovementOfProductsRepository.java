/*
 * Binds movement-of-products documents to the generic document repository with no added routes or
 * overrides, so every route and conversion comes from the base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class MovementOfProductsRepository extends DocumentRepository<OrmMovementOfProducts> {

    public MovementOfProductsRepository(String nameCanonical) {
        super(nameCanonical, OrmMovementOfProducts.class);
    }

    /**
     * Use this constructor when the REST URL segment must differ from the canonical name.
     */
    public MovementOfProductsRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmMovementOfProducts.class);
    }

    public MovementOfProductsRepository(Class<OrmMovementOfProducts> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
