/*
 * Accesses field items owned by forms through ObjectItemDao, with OrmForm fixed as the owner
 * class. The single constructor argument names only the item class.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.sdk.core.database.dao.core.ObjectItemDao;

import java.sql.SQLException;

public class FormFieldItemDao extends ObjectItemDao<OrmForm, OrmForm.OrmFieldItem> {

    /**
     * OrmForm.class is always passed as the owner, so this DAO cannot serve items of any other
     * owner type.
     */
    public FormFieldItemDao(Class<OrmForm.OrmFieldItem> dataClass) throws SQLException {
        super(OrmForm.class, dataClass);
    }

    public FormFieldItemDao(ConnectionSource connectionSource, Class<OrmForm.OrmFieldItem> dataClass) throws SQLException {
        super(connectionSource, OrmForm.class, dataClass);
    }

    @Override
    public OrmForm.OrmFieldItem copy(OrmForm ownerObject, OrmForm.OrmFieldItem originalObject) {
        return new OrmForm.OrmFieldItem();
    }

}
