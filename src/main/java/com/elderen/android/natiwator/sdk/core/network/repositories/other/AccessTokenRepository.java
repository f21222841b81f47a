/*
 * Ties the access-token model to the generic model repository, which supplies every REST operation
 * for it.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.other;

import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;

public class AccessTokenRepository extends ModelRepository<OrmAccessToken> {

    public AccessTokenRepository(String restClassName) {
        super(restClassName, OrmAccessToken.class);
    }

    public AccessTokenRepository(String name, String restClassName) {
        super(name, restClassName, OrmAccessToken.class);
    }

    /**
     * Lets the caller choose the model class; the argument order is model class first, then REST
     * class name.
     */
    public AccessTokenRepository(Class<OrmAccessToken> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
