/*
 * Binds the delivery-state register model to the information-register repository, which supplies
 * all of its REST operations.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmDeliveryState;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;

public class DeliveryStateRepository extends InformationRegisterRepository<OrmDeliveryState> {

    public DeliveryStateRepository(String restClassName) {
        super(restClassName, OrmDeliveryState.class);
    }

    public DeliveryStateRepository(String name, String restClassName) {
        super(name, restClassName, OrmDeliveryState.class);
    }

    /**
     * Lets the caller supply the model class; the argument order is model class first and REST
     * class name second, unlike the sibling constructors.
     */
    public DeliveryStateRepository(Class<OrmDeliveryState> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
