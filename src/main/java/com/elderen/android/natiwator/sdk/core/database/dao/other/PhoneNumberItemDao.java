/*
 * Gives OrmPhoneNumberItem a DAO type that adds nothing to ModelDao: every data-access method
 * comes from the superclass, and the class only fixes the type parameter.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.other.OrmPhoneNumberItem;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;

import java.sql.SQLException;

/**
 * Интерфейс доступа к набору записей номеров телефонов
 */

public class PhoneNumberItemDao extends ModelDao<OrmPhoneNumberItem> {

    /**
     * Forwards both constructor forms unchanged; any SQLException thrown by the ModelDao
     * constructor reaches the caller as is.
     */
    public PhoneNumberItemDao(Class<OrmPhoneNumberItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public PhoneNumberItemDao(ConnectionSource connectionSource, Class<OrmPhoneNumberItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
