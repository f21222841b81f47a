/*
 * Specializes DocumentItemController for the payment rows of sales reports; apart from the
 * constructor it adds nothing, so all handling of these rows is inherited.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SalesReportPaymentItemController extends DocumentItemController<OrmSalesReport, OrmSalesReport.OrmPaymentItem> {

    /**
     * Passes the four arguments up unchanged; the DAO's generic parameters must match
     * OrmSalesReport and its OrmPaymentItem type.
     */
    public SalesReportPaymentItemController(ClientHelper clientHelper,
                                                   Class<OrmSalesReport> aClass,
                                                   Class<OrmSalesReport.OrmPaymentItem> aItemClass,
                                                   DocumentItemDao<OrmSalesReport, OrmSalesReport.OrmPaymentItem> dao) {
        super(clientHelper, aClass, aItemClass, dao);
    }

}
