/*
 * Binds the sale register model to the accumulation-register repository, which supplies all of its
 * REST operations.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;

public class SaleRepository extends AccumulationRegisterRepository<OrmSale> {

    public SaleRepository(String restClassName) {
        super(restClassName, OrmSale.class);
    }

    public SaleRepository(String name, String restClassName) {
        super(name, restClassName, OrmSale.class);
    }

    /**
     * Lets the caller choose the model class; the model class comes before the REST class name.
     */
    public SaleRepository(Class<OrmSale> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
