/*
 * Connects the constant model to ObjectRepository, which provides all of its REST behaviour.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.other;

import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.sdk.core.network.repositories.ObjectRepository;

public class ConstantRepository extends ObjectRepository<OrmConstant> {

    public ConstantRepository(String restClassName) {
        super(restClassName, OrmConstant.class);
    }

    public ConstantRepository(String name, String restClassName) {
        super(name, restClassName, OrmConstant.class);
    }

    /**
     * Lets the caller choose the model class; the model class is passed before the REST class
     * name.
     */
    public ConstantRepository(Class<OrmConstant> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
