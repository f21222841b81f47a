/*
 * Connects the OrmBonusPoint entity to the generic accumulation-register controller. The client
 * helper, entity class, DAO and repository go to the base constructor unchanged.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * No methods are overridden, so synchronization, upserts and every other operation run exactly as
 * the base class defines them.
 */
public class BonusPointController extends AccumulationRegisterController<OrmBonusPoint> {
    public BonusPointController(ClientHelper clientHelper, Class<OrmBonusPoint> ormClass, AccumulationRegisterDao<OrmBonusPoint> dao, AccumulationRegisterRepository<OrmBonusPoint> repository) {
        super(clientHelper, ormClass, dao, repository);
    }
}
