/*
 * Turns cash register cash order JSON into models and lets repository observers hook into each
 * conversion. process notifies every OrmObjectObserver with the raw JSON, converts it with the
 * base converter, then notifies them again with the built model. Observers of any other type are
 * skipped both times.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.core.network.repositories.ObjectRepository;

public class CashOrderRepository extends DocumentRepository<OrmCashRegisterCashOrder> {

    public CashOrderRepository(String nameCanonical) {
        super(nameCanonical, OrmCashRegisterCashOrder.class);
    }

    public CashOrderRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmCashRegisterCashOrder.class);
    }

    @Override
    public OrmCashRegisterCashOrder process(final JsonObject json) {
        notifyObservers(observer -> {
            if (observer instanceof ObjectRepository.OrmObjectObserver)
                ((ObjectRepository.OrmObjectObserver) observer).beforeProcess(json);
        });

        // Conversion sits between the two notifications, so beforeProcess hooks see the JSON
        // before any model exists and afterProcess hooks get the same instance that is returned.
        final OrmCashRegisterCashOrder result = getConverter().deserialize(json);

        notifyObservers(observer -> {
            if (observer instanceof ObjectRepository.OrmObjectObserver)
                ((ObjectRepository.OrmObjectObserver) observer).afterProcess(result);
        });

        return result;
    }
}
