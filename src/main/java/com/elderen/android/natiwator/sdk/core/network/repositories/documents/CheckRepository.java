/*
 * Handles check documents through the generic document repository with no extra routes; the
 * constructors only choose a canonical name, an optional REST URL name, or a caller-supplied
 * OrmCheck class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class CheckRepository extends DocumentRepository<OrmCheck> {

    public CheckRepository(String nameCanonical) {
        super(nameCanonical, OrmCheck.class);
    }

    public CheckRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmCheck.class);
    }

    public CheckRepository(Class<OrmCheck> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
