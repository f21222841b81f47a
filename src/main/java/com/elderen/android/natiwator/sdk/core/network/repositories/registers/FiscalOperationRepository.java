/*
 * Binds the fiscal-operation register model to the information-register repository, which provides
 * every REST operation for that model.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;

public class FiscalOperationRepository extends InformationRegisterRepository<OrmFiscalOperation> {

    public FiscalOperationRepository(String restClassName) {
        super(restClassName, OrmFiscalOperation.class);
    }

    public FiscalOperationRepository(String name, String restClassName) {
        super(name, restClassName, OrmFiscalOperation.class);
    }

    /**
     * Lets the caller choose the model class; note the model class is passed first here, while the
     * other constructors take the REST class name first.
     */
    public FiscalOperationRepository(Class<OrmFiscalOperation> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
