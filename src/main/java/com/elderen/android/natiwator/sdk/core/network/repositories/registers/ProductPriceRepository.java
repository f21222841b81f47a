/*
 * Binds the product-price register model to the information-register repository, which supplies
 * all of its REST behaviour.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;

public class ProductPriceRepository extends InformationRegisterRepository<OrmProductPrice> {

    public ProductPriceRepository(String restClassName) {
        super(restClassName, OrmProductPrice.class);
    }

    public ProductPriceRepository(String name, String restClassName) {
        super(name, restClassName, OrmProductPrice.class);
    }

    /**
     * Lets the caller supply the model class; the arguments are the model class first, then the
     * REST class name.
     */
    public ProductPriceRepository(Class<OrmProductPrice> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
