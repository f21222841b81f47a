package com.elderen.android.sdk.core.network.repositories;

import com.elderen.android.sdk.core.models.core.OrmNumerator;

/**
 * Класс, необходимый для запросов Нативи к серверу, предназначенных для работы с нумераторами,
 * а также методов, связанных с логикой, общей для всех нумераторов
 * <p>
 * ассоциации:
 * {@link OrmNumerator} используется в качестве параметра для типизации класса
 * <p>
 * наследование:
 * класс является наследником класса {@link ObjectRepository}
 *
 * @see ObjectRepository
 * @see OrmNumerator
 */
public class NumeratorRepository extends ObjectRepository<OrmNumerator> {

    public NumeratorRepository(String name) {
        // The model class is fixed to OrmNumerator. Numerators keep the inherited routes and add
        // none.
        super(name, OrmNumerator.class);
    }

    public NumeratorRepository(String name, String nameForRestUrl) {
        super(name, nameForRestUrl, OrmNumerator.class);
    }

    /**
     * Putting the class first selects this overload, and the string follows it.
     */
    public NumeratorRepository(Class<OrmNumerator> modelClass, String name) {
        super(modelClass, name);
    }
}
