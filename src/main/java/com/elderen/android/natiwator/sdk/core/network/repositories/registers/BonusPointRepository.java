/*
 * Binds the bonus-point register model to the accumulation-register repository, which supplies all
 * of its REST operations.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;

public class BonusPointRepository extends AccumulationRegisterRepository<OrmBonusPoint> {

    public BonusPointRepository(String restClassName) {
        super(restClassName, OrmBonusPoint.class);
    }

    public BonusPointRepository(String name, String restClassName) {
        super(name, restClassName, OrmBonusPoint.class);
    }

    /**
     * Lets the caller choose the model class; unlike the other constructors, the model class is
     * passed first and the REST class name second.
     */
    public BonusPointRepository(Class<OrmBonusPoint> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
