/*
 * Binds the currency-rate register model to the information-register repository, which provides
 * all of its REST behaviour.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;

public class CurrencyRateRepository extends InformationRegisterRepository<OrmCurrencyRate> {

    public CurrencyRateRepository(String restClassName) {
        super(restClassName, OrmCurrencyRate.class);
    }

    public CurrencyRateRepository(String name, String restClassName) {
        super(name, restClassName, OrmCurrencyRate.class);
    }

    /**
     * Lets the caller choose the model class; here the model class comes before the REST class
     * name, the reverse of the other constructors.
     */
    public CurrencyRateRepository(Class<OrmCurrencyRate> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
