/*
 * Binds the loyalty-policy lines of a check to a document-item accessor. Both constructors pin the
 * owner to the check model and forward the line class, with or without a connection source, to the
 * base class.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class CheckLoyaltyPolicyItemDao extends DocumentItemDao<OrmCheck, OrmCheck.OrmLoyaltyPolicyItem> {

    public CheckLoyaltyPolicyItemDao(Class<OrmCheck.OrmLoyaltyPolicyItem> clazz) throws SQLException {
        super(OrmCheck.class, clazz);
    }

    public CheckLoyaltyPolicyItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmLoyaltyPolicyItem> dataClass) throws SQLException {
        super(connectionSource, OrmCheck.class, dataClass);
    }
}
