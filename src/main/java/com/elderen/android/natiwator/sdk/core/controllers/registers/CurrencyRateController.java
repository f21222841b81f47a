/*
 * Connects OrmCurrencyRate to the generic information-register controller, passing the client
 * helper, entity class, DAO and repository to the base constructor.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.sdk.core.controllers.core.InformationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Nothing is overridden, so every operation behaves as the base information-register controller
 * defines it.
 */
public class CurrencyRateController extends InformationRegisterController<OrmCurrencyRate> {
    public CurrencyRateController(ClientHelper clientHelper, Class<OrmCurrencyRate> ormClass, InformationRegisterDao<OrmCurrencyRate> dao, InformationRegisterRepository<OrmCurrencyRate> repository) {
        super(clientHelper, ormClass, dao, repository);
    }
}
