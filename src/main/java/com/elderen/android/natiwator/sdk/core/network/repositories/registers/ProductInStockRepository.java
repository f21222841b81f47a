package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;

/**
 * Binds the product-in-stock register model to the accumulation-register repository, which
 * provides every REST operation for it.
 */
public class ProductInStockRepository extends AccumulationRegisterRepository<OrmProductInStock> {

    public ProductInStockRepository(String restClassName) {
        super(restClassName, OrmProductInStock.class);
    }

    public ProductInStockRepository(String name, String restClassName) {
        super(name, restClassName, OrmProductInStock.class);
    }

    /**
     * Lets the caller choose the model class; here the model class comes first and the REST class
     * name second, the reverse of the other constructors.
     */
    public ProductInStockRepository(Class<OrmProductInStock> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
