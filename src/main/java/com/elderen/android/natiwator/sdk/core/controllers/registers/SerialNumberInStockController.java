/*
 * Connects OrmSerialNumberInStock to the accumulation-register controller and reports it as not
 * syncable, leaving every other operation to the base class.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SerialNumberInStockController extends AccumulationRegisterController<OrmSerialNumberInStock> {
    public SerialNumberInStockController(ClientHelper clientHelper, Class<OrmSerialNumberInStock> ormClass, AccumulationRegisterDao<OrmSerialNumberInStock> dao, AccumulationRegisterRepository<OrmSerialNumberInStock> repository) {
        super(clientHelper, ormClass, dao, repository);
    }

    /**
     * Always false, regardless of state. synchronize and bulkUpsert are not overridden here, so
     * direct calls to them still run the base implementation.
     */
    @Override
    public boolean canPerformSync() {
        return false;
    }
}
