/*
 * Gives the loyalty policy rows of a customer order their own DAO, tying the row class to
 * OrmCustomerOrder as the owning document through DocumentItemDao. Both constructors pass
 * OrmCustomerOrder.class as the owner; the second also binds an explicit ORMLite connection
 * source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class CustomerOrderLoyaltyPolicyItemDao
        extends DocumentItemDao<OrmCustomerOrder, OrmCustomerOrder.OrmLoyaltyPolicyItem> {

    public CustomerOrderLoyaltyPolicyItemDao(Class<OrmCustomerOrder.OrmLoyaltyPolicyItem> dataClass) throws SQLException {
        super(OrmCustomerOrder.class, dataClass);
    }

    public CustomerOrderLoyaltyPolicyItemDao(ConnectionSource connectionSource, Class<OrmCustomerOrder.OrmLoyaltyPolicyItem> dataClass) throws SQLException {
        super(connectionSource, OrmCustomerOrder.class, dataClass);
    }
}
