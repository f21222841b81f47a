/*
 * Specializes the generic document item controller for sales reports and their bonus point income
 * rows; there are no overrides, so all behaviour comes from DocumentItemController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SalesReportBonusPointIncomeItemController extends DocumentItemController<OrmSalesReport, OrmSalesReport.OrmBonusPointIncomeItem> {

    /**
     * Forwards the client helper, both model classes and the DAO to the superclass as they are;
     * the DAO must be typed for OrmSalesReport with OrmBonusPointIncomeItem.
     */
    public SalesReportBonusPointIncomeItemController(ClientHelper clientHelper,
                                               Class<OrmSalesReport> aClass,
                                               Class<OrmSalesReport.OrmBonusPointIncomeItem> aItemClass,
                                               DocumentItemDao<OrmSalesReport, OrmSalesReport.OrmBonusPointIncomeItem> dao) {
        super(clientHelper, aClass, aItemClass, dao);
    }

}
