/*
 * Connects OrmCashRegisterCash to the accumulation-register controller but turns off its write and
 * sync paths. Bulk upserts and synchronization throw, and the sync check reports false, so this
 * register cannot be written or synchronized through this controller.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

public class CashRegisterCashController extends AccumulationRegisterController<OrmCashRegisterCash> {
    public CashRegisterCashController(ClientHelper clientHelper, Class<OrmCashRegisterCash> ormClass, AccumulationRegisterDao<OrmCashRegisterCash> dao, AccumulationRegisterRepository<OrmCashRegisterCash> repository) {
        super(clientHelper, ormClass, dao, repository);
    }

    /**
     * Throws on every call, whatever the list holds, null or empty included. Entities therefore
     * never reach the DAO through this method, and the message reports an unsupported operation.
     */
    @Override
    public List<OrmCashRegisterCash> bulkUpsert(List<OrmCashRegisterCash> entities) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    /**
     * Throws before any network or database work is done, whatever start date is passed.
     */
    @Override
    public long synchronize(DateTime startDate) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    /**
     * Always false, which matches synchronize throwing above.
     */
    @Override
    public boolean canPerformSync() {
        return false;
    }
}
