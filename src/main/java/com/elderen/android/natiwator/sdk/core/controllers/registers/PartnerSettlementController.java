/*
 * Connects OrmPartnerSettlement to the generic accumulation-register controller, passing the
 * client helper, entity class, DAO and repository to the base constructor.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * No overrides, so sync and storage follow the base accumulation-register controller unchanged.
 */
public class PartnerSettlementController extends AccumulationRegisterController<OrmPartnerSettlement> {
    public PartnerSettlementController(ClientHelper clientHelper, Class<OrmPartnerSettlement> ormClass, AccumulationRegisterDao<OrmPartnerSettlement> dao, AccumulationRegisterRepository<OrmPartnerSettlement> repository) {
        super(clientHelper, ormClass, dao, repository);
    }
}
