/*
 * Binds the serial-number-in-stock register model to the accumulation-register repository, which
 * provides every REST operation for that model.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;

public class SerialNumberInStockRepository extends AccumulationRegisterRepository<OrmSerialNumberInStock> {

    public SerialNumberInStockRepository(String restClassName) {
        super(restClassName, OrmSerialNumberInStock.class);
    }

    public SerialNumberInStockRepository(String name, String restClassName) {
        super(name, restClassName, OrmSerialNumberInStock.class);
    }

    /**
     * Lets the caller supply the model class; the arguments are the model class first and the REST
     * class name second, reversing the other two constructors.
     */
    public SerialNumberInStockRepository(Class<OrmSerialNumberInStock> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
