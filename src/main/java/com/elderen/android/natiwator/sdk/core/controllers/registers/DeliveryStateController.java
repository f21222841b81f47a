/*
 * Connects OrmDeliveryState to the generic information-register controller, passing the client
 * helper, entity class, DAO and repository to the base constructor.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmDeliveryState;
import com.elderen.android.sdk.core.controllers.core.InformationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Nothing is overridden, so every operation behaves as the base information-register controller
 * defines it.
 */
public class DeliveryStateController extends InformationRegisterController<OrmDeliveryState> {
    public DeliveryStateController(ClientHelper clientHelper, Class<OrmDeliveryState> ormClass, InformationRegisterDao<OrmDeliveryState> dao, InformationRegisterRepository<OrmDeliveryState> repository) {
        super(clientHelper, ormClass, dao, repository);
    }
}
