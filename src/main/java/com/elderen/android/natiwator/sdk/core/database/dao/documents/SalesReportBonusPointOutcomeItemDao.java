/*
 * Binds DocumentItemDao to OrmSalesReport as the owner document and
 * OrmSalesReport.OrmBonusPointOutcomeItem as the item type, adding nothing beyond the two
 * constructors.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class SalesReportBonusPointOutcomeItemDao extends DocumentItemDao<OrmSalesReport, OrmSalesReport.OrmBonusPointOutcomeItem> {

    /**
     * The owner class is fixed here, so callers pass only the item class.
     */
    public SalesReportBonusPointOutcomeItemDao(Class<OrmSalesReport.OrmBonusPointOutcomeItem> clazz) throws SQLException {
        super(OrmSalesReport.class, clazz);
    }

    /**
     * Same binding, with the given ORMLite connection source forwarded.
     */
    public SalesReportBonusPointOutcomeItemDao(ConnectionSource connectionSource, Class<OrmSalesReport.OrmBonusPointOutcomeItem> clazz) throws SQLException {
        super(connectionSource, OrmSalesReport.class, clazz);
    }
}
