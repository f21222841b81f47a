package com.elderen.android.sdk.core.network.repositories;

import com.elderen.android.sdk.core.models.core.OrmNumeratorSequence;

/**
 * Класс, необходимый для запросов Нативи к серверу, предназначенных для работы с регистрами нумераторов,
 * а так же методов, связанных с логикой, общей для всех регистров нумераторов
 * <p>
 * ассоциации:
 * {@link OrmNumeratorSequence} используется в качестве параметра для типизации класса
 * <p>
 * наследование:
 * класс является наследником класса InformationRegisterRepository
 *
 * @see InformationRegisterRepository
 */
public class NumeratorSequenceRepository extends InformationRegisterRepository<OrmNumeratorSequence> {

    public NumeratorSequenceRepository(String name) {
        // The model class is fixed to OrmNumeratorSequence. The sliceLast route comes from
        // InformationRegisterRepository.
        super(name, OrmNumeratorSequence.class);
    }

    public NumeratorSequenceRepository(String name, String nameForRestUrl) {
        super(name, nameForRestUrl, OrmNumeratorSequence.class);
    }

    /**
     * Putting the class first selects this overload, and the string follows it.
     */
    public NumeratorSequenceRepository(Class<OrmNumeratorSequence> modelClass, String name) {
        super(modelClass, name);
    }
}
