/*
 * Handles check refund documents through the generic document repository, reusing the OrmCheck
 * model, so refunds and checks deserialize to the same type and differ only in the names given to
 * the constructors.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class CheckRefundRepository extends DocumentRepository<OrmCheck> {

    public CheckRefundRepository(String nameCanonical) {
        super(nameCanonical, OrmCheck.class);
    }

    public CheckRefundRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmCheck.class);
    }

    public CheckRefundRepository(Class<OrmCheck> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
