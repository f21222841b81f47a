/*
 * Connects OrmGiftCardValue to the accumulation-register controller and marks it as not syncable,
 * inheriting everything else.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class GiftCardValueController extends AccumulationRegisterController<OrmGiftCardValue> {
    public GiftCardValueController(ClientHelper clientHelper, Class<OrmGiftCardValue> ormClass, AccumulationRegisterDao<OrmGiftCardValue> dao, AccumulationRegisterRepository<OrmGiftCardValue> repository) {
        super(clientHelper, ormClass, dao, repository);
    }

    /**
     * Always false. Unlike the sync check, synchronize itself is not overridden, so a direct call
     * still runs the base implementation.
     */
    @Override
    public boolean canPerformSync() {
        return false;
    }
}
