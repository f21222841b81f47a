/*
 * Binds the contact-information register model to the information-register repository, so that
 * repository provides every REST operation for it.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;

public class ContactInformationRepository extends InformationRegisterRepository<OrmContactInformation> {

    public ContactInformationRepository(String restClassName) {
        super(restClassName, OrmContactInformation.class);
    }

    public ContactInformationRepository(String name, String restClassName) {
        super(name, restClassName, OrmContactInformation.class);
    }

    /**
     * Lets the caller supply the model class instead of OrmContactInformation.class; the argument
     * order is model class, then REST class name.
     */
    public ContactInformationRepository(Class<OrmContactInformation> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

}
