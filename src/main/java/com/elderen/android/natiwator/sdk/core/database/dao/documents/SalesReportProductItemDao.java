/*
 * Binds DocumentItemDao to OrmSalesReport as the owner document and OrmSalesReport.OrmProductItem
 * as the item type, with only two constructors.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class SalesReportProductItemDao extends DocumentItemDao<OrmSalesReport, OrmSalesReport.OrmProductItem> {

    /**
     * The owner class is fixed here, so callers pass only the item class.
     */
    public SalesReportProductItemDao(Class<OrmSalesReport.OrmProductItem> clazz) throws SQLException {
        super(OrmSalesReport.class, clazz);
    }

    /**
     * Same binding, with the given ORMLite connection source forwarded.
     */
    public SalesReportProductItemDao(ConnectionSource connectionSource, Class<OrmSalesReport.OrmProductItem> clazz) throws SQLException {
        super(connectionSource, OrmSalesReport.class, clazz);
    }
}
