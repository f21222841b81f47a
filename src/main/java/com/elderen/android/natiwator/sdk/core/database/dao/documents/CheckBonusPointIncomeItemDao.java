/*
 * Binds the bonus-point income lines of a check to a document-item accessor. Both constructors fix
 * the owning document class as the check model and pass the line class, and optionally a
 * connection source, to the base accessor.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class CheckBonusPointIncomeItemDao extends DocumentItemDao<OrmCheck, OrmCheck.OrmBonusPointIncomeItem> {

    public CheckBonusPointIncomeItemDao(Class<OrmCheck.OrmBonusPointIncomeItem> clazz) throws SQLException {
        super(OrmCheck.class, clazz);
    }

    public CheckBonusPointIncomeItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmBonusPointIncomeItem> dataClass) throws SQLException {
        super(connectionSource, OrmCheck.class, dataClass);
    }
}
