/*
 * Binds the gift-card-payment register model to the accumulation-register repository, which
 * provides all of its REST behaviour.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;

public class GiftCardPaymentRepository extends AccumulationRegisterRepository<OrmGiftCardPayment> {

    public GiftCardPaymentRepository(String restClassName) {
        super(restClassName, OrmGiftCardPayment.class);
    }

    public GiftCardPaymentRepository(String name, String restClassName) {
        super(name, restClassName, OrmGiftCardPayment.class);
    }

    /**
     * Lets the caller supply the model class rather than fixing it; the arguments are the model
     * class first, then the REST class name, the reverse of the others.
     */
    public GiftCardPaymentRepository(Class<OrmGiftCardPayment> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
