/*
 * Handles form answer documents through the generic document repository, with no routes or
 * processing beyond the base. The three constructors differ only in passing a separate REST URL
 * name or the model class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmFormAnswer;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class FormAnswerRepository extends DocumentRepository<OrmFormAnswer> {

    public FormAnswerRepository(String nameCanonical) {
        super(nameCanonical, OrmFormAnswer.class);
    }

    public FormAnswerRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmFormAnswer.class);
    }

    public FormAnswerRepository(Class<OrmFormAnswer> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
