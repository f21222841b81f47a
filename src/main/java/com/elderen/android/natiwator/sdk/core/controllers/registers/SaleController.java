/*
 * Connects OrmSale to the accumulation-register controller and reports it as not syncable,
 * inheriting everything else.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SaleController extends AccumulationRegisterController<OrmSale> {
    public SaleController(ClientHelper clientHelper, Class<OrmSale> ormClass, AccumulationRegisterDao<OrmSale> dao, AccumulationRegisterRepository<OrmSale> repository) {
        super(clientHelper, ormClass, dao, repository);
    }

    /**
     * Returns false on every call. synchronize and bulkUpsert are not overridden here, so direct
     * calls still reach the base class.
     */
    @Override
    public boolean canPerformSync() {
        return false;
    }
}
