/*
 * Binds the gift-card-value register model to the accumulation-register repository, which provides
 * every REST operation for it.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;

public class GiftCardValueRepository extends AccumulationRegisterRepository<OrmGiftCardValue> {

    public GiftCardValueRepository(String restClassName) {
        super(restClassName, OrmGiftCardValue.class);
    }

    public GiftCardValueRepository(String name, String restClassName) {
        super(name, restClassName, OrmGiftCardValue.class);
    }

    /**
     * Lets the caller choose the model class; in this constructor the model class comes before the
     * REST class name, unlike the other two.
     */
    public GiftCardValueRepository(Class<OrmGiftCardValue> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
