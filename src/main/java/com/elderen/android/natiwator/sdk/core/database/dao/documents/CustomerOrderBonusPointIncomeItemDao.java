/*
 * Binds the bonus-point income lines of a customer order to a document-item accessor. Both
 * constructors fix the owning document class as the customer order model and pass the line class,
 * and optionally a connection source, to the base accessor.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class CustomerOrderBonusPointIncomeItemDao extends DocumentItemDao<OrmCustomerOrder, OrmCustomerOrder.OrmBonusPointIncomeItem> {
    public CustomerOrderBonusPointIncomeItemDao(Class<OrmCustomerOrder.OrmBonusPointIncomeItem> clazz) throws SQLException {
        super(OrmCustomerOrder.class, clazz);
    }

    public CustomerOrderBonusPointIncomeItemDao(ConnectionSource connectionSource, Class<OrmCustomerOrder.OrmBonusPointIncomeItem> dataClass) throws SQLException {
        super(connectionSource, OrmCustomerOrder.class, dataClass);
    }
}
