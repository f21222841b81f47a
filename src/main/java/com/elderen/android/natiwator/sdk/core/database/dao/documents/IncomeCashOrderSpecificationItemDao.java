/*
 * Data access object for the specification lines of incoming cash orders. Both constructors bind
 * OrmIncomeCashOrder as the parent document class for OrmSpecificationItem rows, and the second
 * constructor also takes an explicit ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class IncomeCashOrderSpecificationItemDao extends DocumentItemDao<OrmIncomeCashOrder, OrmIncomeCashOrder.OrmSpecificationItem> {
    public IncomeCashOrderSpecificationItemDao(Class<OrmIncomeCashOrder.OrmSpecificationItem> dataClass) throws SQLException {
        super(OrmIncomeCashOrder.class, dataClass);
    }

    public IncomeCashOrderSpecificationItemDao(ConnectionSource connectionSource, Class<OrmIncomeCashOrder.OrmSpecificationItem> dataClass) throws SQLException {
        super(connectionSource, OrmIncomeCashOrder.class, dataClass);
    }
}
