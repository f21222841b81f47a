/*
 * Connects OrmGiftCardPayment to the accumulation-register controller and reports it as not
 * syncable. Every other operation is left to the base class.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class GiftCardPaymentController extends AccumulationRegisterController<OrmGiftCardPayment> {
    public GiftCardPaymentController(ClientHelper clientHelper, Class<OrmGiftCardPayment> ormClass, AccumulationRegisterDao<OrmGiftCardPayment> dao, AccumulationRegisterRepository<OrmGiftCardPayment> repository) {
        super(clientHelper, ormClass, dao, repository);
    }

    /**
     * Returns false on every call. synchronize and bulkUpsert are not overridden here, so direct
     * calls to them still reach the base implementation.
     */
    @Override
    public boolean canPerformSync() {
        return false;
    }
}
