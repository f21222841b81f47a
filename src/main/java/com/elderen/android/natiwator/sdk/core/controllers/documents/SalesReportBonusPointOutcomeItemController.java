/*
 * Gives sales reports a controller for their bonus point outcome rows by fixing the generic types
 * of DocumentItemController; the class declares nothing beyond its constructor.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SalesReportBonusPointOutcomeItemController extends DocumentItemController<OrmSalesReport, OrmSalesReport.OrmBonusPointOutcomeItem> {

    /**
     * Hands every argument straight to the superclass; the generic bounds keep the DAO matched to
     * OrmSalesReport and OrmBonusPointOutcomeItem, so a mismatched DAO fails at compile time.
     */
    public SalesReportBonusPointOutcomeItemController(ClientHelper clientHelper,
                                                     Class<OrmSalesReport> aClass,
                                                     Class<OrmSalesReport.OrmBonusPointOutcomeItem> aItemClass,
                                                     DocumentItemDao<OrmSalesReport, OrmSalesReport.OrmBonusPointOutcomeItem> dao) {
        super(clientHelper, aClass, aItemClass, dao);
    }

}
