/*
 * Handles sale-of-products documents through the generic document repository, with no added
 * routes; JSON conversion and standard calls come from the base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class SaleOfProductsRepository extends DocumentRepository<OrmSaleOfProducts> {

    public SaleOfProductsRepository(String nameCanonical) {
        super(nameCanonical, OrmSaleOfProducts.class);
    }

    /**
     * Adds an explicit REST URL name next to the canonical one.
     */
    public SaleOfProductsRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmSaleOfProducts.class);
    }

    public SaleOfProductsRepository(Class<OrmSaleOfProducts> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
