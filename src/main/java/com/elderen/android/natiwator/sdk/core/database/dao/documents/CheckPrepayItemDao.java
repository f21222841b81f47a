/*
 * Binds the prepay lines of a check to a document-item accessor. Both constructors pin the owner
 * to the check model and pass the line class, and optionally a connection source, to the base
 * accessor.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class CheckPrepayItemDao extends DocumentItemDao<OrmCheck, OrmCheck.OrmPrepayItem> {

    public CheckPrepayItemDao(Class<OrmCheck.OrmPrepayItem> clazz) throws SQLException {
        super(OrmCheck.class, clazz);
    }

    public CheckPrepayItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmPrepayItem> dataClass) throws SQLException {
        super(connectionSource, OrmCheck.class, dataClass);
    }
}
