/*
 * Binds the partner-settlement register model to the accumulation-register repository, which
 * supplies all of its REST operations.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;

public class PartnerSettlementRepository extends AccumulationRegisterRepository<OrmPartnerSettlement> {

    public PartnerSettlementRepository(String restClassName) {
        super(restClassName, OrmPartnerSettlement.class);
    }

    public PartnerSettlementRepository(String name, String restClassName) {
        super(name, restClassName, OrmPartnerSettlement.class);
    }

    /**
     * Lets the caller supply the model class instead of OrmPartnerSettlement.class; the model
     * class is passed first and the REST class name second, reversing the other constructors.
     */
    public PartnerSettlementRepository(Class<OrmPartnerSettlement> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
