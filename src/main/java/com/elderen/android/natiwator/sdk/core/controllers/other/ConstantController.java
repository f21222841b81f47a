/*
 * Declares the controller for OrmConstant records. It adds no behaviour to ObjectController, which
 * takes the DAO and repository given here.
 */
package com.elderen.android.natiwator.sdk.core.controllers.other;

import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.sdk.core.controllers.core.ObjectController;
import com.elderen.android.sdk.core.database.dao.core.ObjectDao;
import com.elderen.android.sdk.core.network.repositories.ObjectRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class ConstantController extends ObjectController<OrmConstant> {

    /**
     * Passes the helper, model class, DAO and repository to ObjectController unchanged.
     */
    public ConstantController(ClientHelper clientHelper, Class<OrmConstant> modelClass, ObjectDao<OrmConstant> dao, ObjectRepository<OrmConstant> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

}
