/*
 * Handles income cash order documents, relying entirely on the generic document repository for
 * routes and conversion.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class IncomeCashOrderRepository extends DocumentRepository<OrmIncomeCashOrder> {

    public IncomeCashOrderRepository(String nameCanonical) {
        super(nameCanonical, OrmIncomeCashOrder.class);
    }

    public IncomeCashOrderRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmIncomeCashOrder.class);
    }

    /**
     * Unlike the other two constructors, which hard-wire OrmIncomeCashOrder.class, this one takes
     * the model class from the caller, with the argument order reversed.
     */
    public IncomeCashOrderRepository(Class<OrmIncomeCashOrder> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
