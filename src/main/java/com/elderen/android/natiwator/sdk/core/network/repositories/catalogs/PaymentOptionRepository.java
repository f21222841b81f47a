/*
 * Repository for OrmPaymentOption catalog records that adds nothing to CatalogRepository: its
 * three constructors only forward the app name, optional storage name or caller-given model class
 * to the base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

public class PaymentOptionRepository extends CatalogRepository<OrmPaymentOption> {
    //<editor-fold desc="Description">
    public PaymentOptionRepository(final String appName) {
        super(appName, OrmPaymentOption.class);
    }
    public PaymentOptionRepository(final String appName, final String storageName) {
        super(appName, storageName, OrmPaymentOption.class);
    }
    public PaymentOptionRepository(final Class<OrmPaymentOption> modelClass, final String storageName) {
        super(modelClass, storageName);
    }
    //</editor-fold>
}
