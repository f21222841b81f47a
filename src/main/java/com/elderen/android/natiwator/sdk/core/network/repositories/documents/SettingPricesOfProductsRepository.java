/*
 * Ties setting-prices-of-products documents to the generic document repository, adding no routes
 * or overrides, so REST behaviour and JSON conversion come from the base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class SettingPricesOfProductsRepository extends DocumentRepository<OrmSettingPricesOfProducts> {

    public SettingPricesOfProductsRepository(String nameCanonical) {
        super(nameCanonical, OrmSettingPricesOfProducts.class);
    }

    public SettingPricesOfProductsRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmSettingPricesOfProducts.class);
    }

    public SettingPricesOfProductsRepository(Class<OrmSettingPricesOfProducts> modelClazz, String nameCanonical) {
        // Here the model class arrives from the caller and goes first, unlike the fixed class in
        // the other constructors.
        super(modelClazz, nameCanonical);
    }

}
