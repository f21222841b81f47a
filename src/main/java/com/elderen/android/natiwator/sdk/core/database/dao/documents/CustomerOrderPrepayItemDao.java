/*
 * Gives the prepayment rows of a customer order their own DAO, registered through DocumentItemDao
 * with OrmCustomerOrder as the owning document class. One constructor takes only the row class;
 * the other also binds an explicit ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class CustomerOrderPrepayItemDao extends DocumentItemDao<OrmCustomerOrder, OrmCustomerOrder.OrmPrepayItem> {

    public CustomerOrderPrepayItemDao(Class<OrmCustomerOrder.OrmPrepayItem> dataClass) throws SQLException {
        super(OrmCustomerOrder.class, dataClass);
    }

    public CustomerOrderPrepayItemDao(ConnectionSource connectionSource, Class<OrmCustomerOrder.OrmPrepayItem> dataClass) throws SQLException {
        super(connectionSource, OrmCustomerOrder.class, dataClass);
    }
}
