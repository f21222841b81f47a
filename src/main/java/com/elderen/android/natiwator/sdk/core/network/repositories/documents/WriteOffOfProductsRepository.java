/*
 * Binds the write-off-of-products document model to the generic document repository, so all REST
 * access for that model comes from DocumentRepository.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class WriteOffOfProductsRepository extends DocumentRepository<OrmWriteOffOfProducts> {

    public WriteOffOfProductsRepository(String restClassName) {
        super(restClassName, OrmWriteOffOfProducts.class);
    }

    public WriteOffOfProductsRepository(String name, String restClassName) {
        super(name, restClassName, OrmWriteOffOfProducts.class);
    }

    /**
     * Lets the caller choose the model class; note the model class comes before the REST class
     * name here, unlike the other two constructors.
     */
    public WriteOffOfProductsRepository(Class<OrmWriteOffOfProducts> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
