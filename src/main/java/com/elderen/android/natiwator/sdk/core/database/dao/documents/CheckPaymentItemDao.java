/*
 * Binds the payment lines of a check to a document-item accessor. Both constructors set the check
 * model as the owning document and forward the line class, optionally with a connection source, to
 * the base class.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class CheckPaymentItemDao extends DocumentItemDao<OrmCheck, OrmCheck.OrmPaymentItem> {

    public CheckPaymentItemDao(Class<OrmCheck.OrmPaymentItem> clazz) throws SQLException {
        super(OrmCheck.class, clazz);
    }

    public CheckPaymentItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmPaymentItem> dataClass) throws SQLException {
        super(connectionSource, OrmCheck.class, dataClass);
    }
}
