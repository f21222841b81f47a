/*
 * Gives the product rows of a customer order their own DAO, registered through DocumentItemDao
 * with OrmCustomerOrder as the owning document class. One constructor takes only the row class;
 * the other also binds an explicit ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class CustomerOrderProductItemDao extends DocumentItemDao<OrmCustomerOrder, OrmCustomerOrder.OrmProductItem> {

    public CustomerOrderProductItemDao(Class<OrmCustomerOrder.OrmProductItem> dataClass) throws SQLException {
        super(OrmCustomerOrder.class, dataClass);
    }

    public CustomerOrderProductItemDao(ConnectionSource connectionSource, Class<OrmCustomerOrder.OrmProductItem> dataClass) throws SQLException {
        super(connectionSource, OrmCustomerOrder.class, dataClass);
    }
}
