/*
 * Connects OrmContactInformation to the generic information-register controller. The client
 * helper, entity class, DAO and repository go straight to the base constructor.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.core.controllers.core.InformationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Adds no overrides, so filtering, synchronization and storage follow the base
 * information-register controller unchanged.
 */
public class ContactInformationController extends InformationRegisterController<OrmContactInformation> {
    public ContactInformationController(ClientHelper clientHelper, Class<OrmContactInformation> ormClass, InformationRegisterDao<OrmContactInformation> dao, InformationRegisterRepository<OrmContactInformation> repository) {
        super(clientHelper, ormClass, dao, repository);
    }
}
